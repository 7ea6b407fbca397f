package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Removes the zone the map id gives the code; the code then takes its parent's zone.
 */
public class ActionMapZoneDelete
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM voice_zone_map_item WHERE map_id=? AND code=?" ) )
		{
			ps.setInt( 1, getIntParameter( "id", 0 ) );
			ps.setString( 2, getParameter( "code", "" ) );
			ps.executeUpdate();
		}
	}
}
