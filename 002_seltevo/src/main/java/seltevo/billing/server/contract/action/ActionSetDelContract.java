/*
 * Sets the del column of contract cid to the value of the del request parameter. The change is
 * made only when cid is not -1 and del is not negative.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Установка признака удаления договора.
 */

public class ActionSetDelContract extends ActionBase
{

    @Override()
    public void doAction() throws SQLException, BGException
    {

        int del = getIntParameter("del", -1);
        // This local cid comes from the request and hides the inherited field.
        int cid = getIntParameter("cid", -1);

        if (cid == -1)
            return;
        if (del < 0)
            return;

        String query = "UPDATE contract SET del=? WHERE id =?";
        PreparedStatement ps = con.prepareStatement(query);
        // finally closes the statement even when the update throws.
        try
        {
            ps.setInt(1, del);
            ps.setInt(2, cid);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }

    }
}
