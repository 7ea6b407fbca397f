package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Call directions of the voice module mid as list/item (id, title).
 */
public class ActionDestList
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM voice_dest WHERE mid=? ORDER BY title, id" ) )
		{
			ps.setInt( 1, mid );
			buildListItem( ps, "list" );
		}
	}
}
