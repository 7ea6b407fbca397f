/*
 * Builds a TariffGroup from request parameters and hands it to
 * TariffGroupManager.updateTariffGroup in one call.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionUpdateTariffGroup extends seltevo.billing.server.ActionBase {
    @Override
    public void doAction() throws SQLException {
        // Missing numeric parameters default to 0 and a missing title to an empty string, so the
        // group is built even from an empty request.
        int id = getIntParameter("id", 0);
        String title = getParameter("title", "");
        int tm = getIntParameter("tm", 0);
        int pos = getIntParameter("pos", 0);
        int df = getIntParameter("df", 0);
        // stringToTariffs parses the tariff_list string into TariffGroupTariff entries; an absent
        // parameter is passed in as an empty string.
        List<TariffGroupTariff> tariffList = TariffGroupTariff.stringToTariffs(getParameter("tariff_list", ""));

        TariffGroupManager manager = new TariffGroupManager(con);
        TariffGroup group = new TariffGroup();
        group.setId(id);
        group.setTitle(title);
        group.setTransferMode(tm);
        group.setPos(pos);
        group.setPlanList(tariffList);
        group.setDaysForward(df);

        manager.updateTariffGroup(group);
    }
}
