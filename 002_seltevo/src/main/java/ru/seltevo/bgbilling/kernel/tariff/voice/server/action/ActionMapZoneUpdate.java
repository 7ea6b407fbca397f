package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.common.Utils;

/**
 * Sets the zone number the map id gives the code.
 */
public class ActionMapZoneUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		String code = getParameter( "code", "" ).trim();
		int zone = getIntParameter( "zone", 0 );
		if( id <= 0 || Utils.isBlankString( code ) || zone <= 0 )
		{
			throw new BGException( "Не указаны карта, код или зона." );
		}
		try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO voice_zone_map_item (map_id, code, zone) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, code );
			ps.setInt( 3, zone );
			ps.executeUpdate();
		}
	}
}
