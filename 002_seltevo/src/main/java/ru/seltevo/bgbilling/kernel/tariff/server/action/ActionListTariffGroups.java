/*
 * Fills the response root node with the tariff group list that TariffGroupManager reads over the
 * action's database connection.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionListTariffGroups extends seltevo.billing.server.ActionBase {
    @Override
    public void doAction() throws SQLException {
        buildList(rootNode, new TariffGroupManager(con).getTariffGroupList());
    }
}
