/*
 * Removes a contract pattern given by pid together with its service rows in
 * contract_pattern_services.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteContractPattern extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter( "pid", -1 );

        // Only positive ids are accepted, so both the default -1 and 0 do nothing.
        if( pid > 0 )
        {
            String query = "DELETE FROM contract_pattern WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, pid);
            ps.executeUpdate();
            ps.close();

            // The service rows are keyed by pid rather than id, using the same value as the
            // pattern delete.
            query = "DELETE FROM contract_pattern_services WHERE pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, pid);
            ps.executeUpdate();
            ps.close();
        }
    }          
}
