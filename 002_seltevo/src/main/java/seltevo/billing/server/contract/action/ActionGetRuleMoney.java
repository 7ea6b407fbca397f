/*
 * Returns every row of contract_delete_money, unfiltered, as table rows. Each row carries the id,
 * name, money, gr, time and comment columns, with date1 and date2 merged into one period attribute
 * by TimeUtils.formatPeriod.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetRuleMoney extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        String query = "SELECT id, name, date1, date2, money, gr, time, comment FROM contract_delete_money ";

        PreparedStatement ps = con.prepareStatement(query);
        // The try opens after prepareStatement, so the finally only closes a statement that
        // exists. It runs even when the query or the reading of rows throws.
        try {

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            Element service = createElement(data, "row");

            service.setAttribute("id", rs.getString(1));
            service.setAttribute("name", rs.getString(2));
            service.setAttribute("period", TimeUtils.formatPeriod(rs.getDate(3), rs.getDate(4)));
            service.setAttribute("money", rs.getString(5));
            service.setAttribute("gr", rs.getString(6));
            service.setAttribute("time", rs.getString(7));
            service.setAttribute("comment", rs.getString(8));
        }

        rs.close();
        } finally {
            ps.close();
        }
    }
}
