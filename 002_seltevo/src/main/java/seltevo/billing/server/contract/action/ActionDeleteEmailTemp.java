package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes a mailing-list message (mail_list_message) with its links to the lists (mail_temp).
 */
public class ActionDeleteEmailTemp extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		for( String query : new String[] { "DELETE FROM mail_temp WHERE id=?", "DELETE FROM mail_list_message WHERE id=?" } )
		{
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
	}
}
