/*
 * Returns every row of contract_delete_time as elements named service under the data table. Each
 * carries id, name, time, gr and comment, plus a period attribute built from date1 and date2 by
 * TimeUtils.formatPeriod.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetRuleTime extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        String query =
                "SELECT id, name, date1, date2, time, gr, comment FROM contract_delete_time ";

        PreparedStatement ps = con.prepareStatement(query);
        // Closing the prepared statement in finally releases it even when running the query or
        // reading a row throws.
        try {

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {

            Element service = createElement(data, "service");

            service.setAttribute("id", rs.getString(1));
            service.setAttribute("name", rs.getString(2));
            service.setAttribute("period", TimeUtils.formatPeriod(rs.getDate(3), rs.getDate(4)));
            service.setAttribute("time", rs.getString(5));
            service.setAttribute("gr", rs.getString(6));
            service.setAttribute("comment", rs.getString(7));

        }

        rs.close();
        } finally {
            ps.close();
        }

    }
}
