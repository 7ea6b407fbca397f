/*
 * Swaps all stored fields of two contract_delete_money rows, identified by the id1 and id2 request
 * parameters. Both rows are selected first. Then one prepared UPDATE is bound with the first row's
 * values and aimed at id2, and bound again with the second row's values and aimed at id1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Изменение/перемещение тарифов.
 */
public class ActionMoveRuleMoney extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        int id1 = getIntParameter("id1", -1);
        int id2 = getIntParameter("id2", -1);
        // getIntParameter falls back to -1, so an absent or negative id ends the action before any
        // query runs.
        if (id1 < 0 || id2 < 0)
            return;

        String query =
                "SELECT name, date1, date2, time, gr, comment, money FROM contract_delete_money WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id1);
        ResultSet rs1 = ps.executeQuery();

        // The second row is selected before any UPDATE runs, so the values later written to id1
        // come from a query issued ahead of the overwrite of id2.
        ps = con.prepareStatement(query);
        ps.setInt(1, id2);
        ResultSet rs2 = ps.executeQuery();
        
        query =
                "UPDATE contract_delete_money SET "
                + "name =?, date1 =?, date2=?, time=?, gr=?, comment=?,money=? WHERE id =?";
        PreparedStatement ps2 = con.prepareStatement(query);
        // If id2 has no row, this UPDATE matches nothing. If id1 has no row, this block is skipped
        // and the later UPDATE aimed at id1 matches nothing, so a missing id leaves the table
        // unchanged.
        if (rs1.next())
        {
            ps2.setString(1, rs1.getString(1));
            ps2.setString(2, formatDate(rs1.getDate(2)));
            ps2.setString(3, formatDate(rs1.getDate(3)));
            ps2.setString(4, rs1.getString(4));
            ps2.setString(5, rs1.getString(5));
            ps2.setString(6, rs1.getString(6));
            ps2.setString(7, rs1.getString(7));
            ps2.setInt(8, id2);
            ps2.executeUpdate();
        }

        if (rs2.next())
        {
            // The same UPDATE statement is reused: all eight parameters are bound again, with the
            // target switched to id1.
            ps2.setString(1, rs2.getString(1));
            ps2.setString(2, formatDate(rs2.getDate(2)));
            ps2.setString(3, formatDate(rs2.getDate(3)));
            ps2.setString(4, rs2.getString(4));
            ps2.setString(5, rs2.getString(5));
            ps2.setString(6, rs2.getString(6));
            ps2.setString(7, rs2.getString(7));
            ps2.setInt(8, id1);
            ps2.executeUpdate();
        }
        // ps was reassigned to the second query, so the first query's statement is reached and
        // closed through its result set.
        rs1.getStatement().close();
        ps.close();
        ps2.close();
    }
}
