/*
 * Returns tariff plan ids and titles sorted by title under "tariffPlans", either every plan or
 * only those whose actual column equals the showUsed parameter.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionListTariffPlans extends seltevo.billing.server.ActionBase {
    @Override
    public void doAction() throws SQLException {
        // 2 means "show all plans", otherwise filter by the actual flag
        int showActual = getIntParameter("showUsed", 2);
        // Any other value, for example 0, is bound into the actual=? placeholder of a prepared
        // statement instead of being concatenated into the SQL text.
        if (showActual == 2) {
            String query = "SELECT id, title FROM tariff_plan ORDER BY title";
            buildListItem(query, "tariffPlans");
        } else {
            String query = "SELECT id, title FROM tariff_plan WHERE actual=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, showActual);
            buildListItem(ps, "tariffPlans");
            ps.close();
        }
    }
}
