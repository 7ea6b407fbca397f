/*
 * Updates a tariff plan's title, actual flag, group mask, face and pattern from request
 * parameters.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Изменение тарифного плана
 *
 */
public class ActionUpdateTariffPlan extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int tpid = getIntParameter("tpid", -1);
        int tpused = getIntParameter("tpused", 0);
        String title = getParameter("title");
        String values = getParameter("values");
        int face = getIntParameter("face", 0);
        String mask = getParameter("mask");

        // Without tpid, title or values the action returns silently; tpused and face default to 0.
        if (tpid < 0 || title == null || values == null)
            return;

        // битовая маска групп из списка номеров
        long groups = 0;
        long pattern = 1;
        List<String> valuesList = Utils.stringToList(values);

        // Each listed number n sets bit n of groups; a values list holding 1 and 3 gives 2 | 8 =
        // 10.
        for (int i = 0; i < valuesList.size(); i++) {
            pattern = 1;
            pattern <<= Utils.parseInt(valuesList.get(i));
            groups |= pattern;
        }

        String query = "UPDATE tariff_plan SET title=?, actual=?, gr=?, face=?, pattern=?  WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, title);
        ps.setInt(2, tpused);
        ps.setLong(3, groups);
        ps.setInt(4, face);
        // The mask parameter is stored in the pattern column as given.
        ps.setString(5, mask);
        ps.setInt(6, tpid);
        ps.executeUpdate();
        ps.close();
    }
}
