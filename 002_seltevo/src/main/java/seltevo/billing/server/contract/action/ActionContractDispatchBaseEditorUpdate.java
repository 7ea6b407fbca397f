/*
 * Saves a dispatch subscription for a contract. It updates the row when an id is given and inserts
 * one when it is not. The params column is built from dw followed by whatever a subclass appends
 * in getExtraParams, and that order must match what the editors read back.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionContractDispatchBaseEditorUpdate extends ActionContractDispatch
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = this.getIntParameter("cid", -1);
        int userDispatchID = this.getIntParameter("id", -1);
        
        if(cid < 0)
            return;

        String query = null;
        // With an id, the UPDATE touches only a row whose id and contract both match; without one,
        // a new row is inserted with the type from typeId.
        if(userDispatchID != -1)
        {
            query = "UPDATE user_dispatch SET mails=?, params=?, title=?, status=? WHERE cid=? AND id=?";
        }else
        {
            query = "INSERT INTO user_dispatch (mails,params,title,status,cid,type) VALUE(?,?,?,?,?,?)";
        }

        // Params always starts with dw, so subclass parts must come after it.
        StringBuilder params = new StringBuilder();
        params.append(getParameter("dw", ""));
        
        getExtraParams(params);
        
        PreparedStatement ps = this.con.prepareStatement(query);
        try
        {
            ps.setString(1, getParameter("mails", ""));
            ps.setString(2, params.toString());
            ps.setString(3, getParameter("name", ""));
            // A missing status is stored as -1.
            ps.setInt(4, this.getIntParameter("status", -1));
            ps.setInt(5, cid);

            // Slot 6 is the row id for UPDATE but the type for INSERT, following the column order
            // in each query.
            if(userDispatchID != -1)
                ps.setInt(6, userDispatchID);
            else
                ps.setInt(6, this.getIntParameter("typeId", -1));

            ps.executeUpdate();
        }
        finally
        {
            // The statement is closed even when the update fails.
            ps.close();
        }
    }
    
    /**
     * The base version adds nothing to params.
     */
    protected void getExtraParams(StringBuilder param)
    {
        
    }
}
