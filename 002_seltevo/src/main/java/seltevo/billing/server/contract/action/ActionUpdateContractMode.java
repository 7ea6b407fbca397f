/*
 * Sets a contract's mode from the request and then writes a row to log_contract_mode. Only "debet"
 * maps to mode 1, and any other value maps to 0. A negative or missing cid, or a missing value,
 * ends the action with nothing written.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionUpdateContractMode extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        String value = getParameter("value");

        if (cid < 0 || value == null)
            return;

        String query = "UPDATE contract SET mode=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, "debet".equals(value)?1:0);
        ps.setInt(2, cid);
        ps.executeUpdate();
        ps.close();

        // The VALUES list has no column names, so the order of now() followed by user, mode and
        // contract must match the table's column order.
        query = "INSERT INTO log_contract_mode VALUES ( now(), ?, ?, ? )";
        ps = con.prepareStatement(query);
        ps.setInt(1, userID);
        ps.setInt(2, "debet".equals(value)?1:0);
        ps.setInt(3, cid);
        ps.executeUpdate();
        ps.close();
    }
}
