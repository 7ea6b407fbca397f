package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.common.Utils;

/**
 * Stores the title of a zone map; id 0 adds a new map to the module mid.
 */
public class ActionMapUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		String title = getParameter( "title", "" ).trim();
		if( Utils.isBlankString( title ) )
		{
			throw new BGException( "Не указано название карты." );
		}
		String query = id > 0 ? "UPDATE voice_zone_map SET title=? WHERE id=? AND mid=?" : "INSERT INTO voice_zone_map (title, mid) VALUES (?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, title );
			if( id > 0 )
			{
				ps.setInt( 2, id );
				ps.setInt( 3, mid );
			}
			else
			{
				ps.setInt( 2, mid );
			}
			ps.executeUpdate();
		}
	}
}
