/*
 * Deletes one time rule from contract_delete_time by id; the default -1 skips the statement, while
 * an id of 0 is still sent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteRuleTime extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
		int id = getIntParameter( "id", -1 );
		if( id > -1 )
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_delete_time WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
    }
}
