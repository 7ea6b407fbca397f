/*
 * Deletes the tariff group whose id comes from the "id" request parameter, passing -1 to the
 * manager when that parameter is absent.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionDeleteTariffGroup extends seltevo.billing.server.ActionBase {
    @Override
    public void doAction() throws SQLException {
        int id = getIntParameter("id", -1);
        new TariffGroupManager(con).deleteTariffGroup(id);
    }
}
