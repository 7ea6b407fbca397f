package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes a zone map of the module mid together with its zones.
 */
public class ActionMapDelete
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		int count;
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM voice_zone_map WHERE id=? AND mid=?" ) )
		{
			ps.setInt( 1, id );
			ps.setInt( 2, mid );
			count = ps.executeUpdate();
		}
		if( count > 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM voice_zone_map_item WHERE map_id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
	}
}
