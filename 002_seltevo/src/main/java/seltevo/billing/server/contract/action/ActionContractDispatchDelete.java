/*
 * Deletes a dispatch subscription only when both its id and the contract match, so an id belonging
 * to another contract deletes nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionContractDispatchDelete extends ActionContractDispatch
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = this.getIntParameter("cid", -1);
        int dispatchId = this.getIntParameter("id", -1);
        
        // A missing cid or id makes the call a silent no-op.
        if(cid < 0 || dispatchId == -1)
            return;
        
        String query = "DELETE FROM user_dispatch WHERE id=? AND cid=?";
        PreparedStatement ps = this.con.prepareStatement(query);
        try
        {
            ps.setInt(1, dispatchId);
            ps.setInt(2, cid);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }
}
