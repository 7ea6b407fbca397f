/*
 * Swaps the name, dates, time, gr and comment fields of two contract_delete_time rows given by id1
 * and id2, without a money column. Each row is read by its own SELECT before anything is written.
 * A single UPDATE is then run twice, once per direction.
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
public class ActionMoveRuleTime extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        int id1 = getIntParameter("id1", -1);
        int id2 = getIntParameter("id2", -1);

        // A missing id defaults to -1 and stops the action with no change.
        if (id1 < 0 || id2 < 0)
            return;

        String query;

        query = "SELECT name, date1, date2, time, gr, comment FROM contract_delete_time  WHERE id=?";
        PreparedStatement ps1 = con.prepareStatement(query);
        ps1.setInt(1, id1);
        ResultSet rs1 = ps1.executeQuery();

        // A second statement is used so that both result sets stay open at once; both rows are
        // read before the first UPDATE.
        PreparedStatement ps3 = con.prepareStatement(query);
        ps3.setInt(1, id2);
        ResultSet rs2 = ps3.executeQuery();
        
        query = "UPDATE contract_delete_time SET "
                + "name=?, date1=?, date2=?, time=?, gr=?, comment=? WHERE id=?";
        PreparedStatement ps2 = con.prepareStatement(query);
        // When either id has no row, the UPDATE aimed at it matches nothing and the other row
        // keeps its values.
        if (rs1.next())
        {
            ps2.setString(1, rs1.getString(1));
            ps2.setString(2, formatDate(rs1.getDate(2)));
            ps2.setString(3, formatDate(rs1.getDate(3)));
            ps2.setString(4, rs1.getString(4));
            ps2.setString(5, rs1.getString(5));
            ps2.setString(6, rs1.getString(6));
            ps2.setInt(7, id2);
            ps2.executeUpdate();
        }

        if (rs2.next())
        {
            ps2.setString(1, rs2.getString(1));
            ps2.setString(2, formatDate(rs2.getDate(2)));
            ps2.setString(3, formatDate(rs2.getDate(3)));
            ps2.setString(4, rs2.getString(4));
            ps2.setString(5, rs2.getString(5));
            ps2.setString(6, rs2.getString(6));
            ps2.setInt(7, id1);
            ps2.executeUpdate();
        }

        // All three statements are closed only at the end, after both updates have run.
        ps2.close();
        ps3.close();
        ps1.close();
    }
}
