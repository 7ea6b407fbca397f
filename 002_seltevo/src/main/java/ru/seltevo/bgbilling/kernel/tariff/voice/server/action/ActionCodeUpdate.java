package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import ru.seltevo.common.Utils;

/**
 * Adds or changes a geographic code: its direction and optional start/end levels (both or none).
 */
public class ActionCodeUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String code = getParameter( "code", "" ).trim();
		int destId = getIntParameter( "dest_id", 0 );
		String levelStart = getParameter( "level_start", "" ).trim();
		String levelEnd = getParameter( "level_end", "" ).trim();
		if( Utils.isBlankString( code ) || destId <= 0 )
		{
			throw new BGException( "Не указаны код или направление." );
		}
		try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO voice_code (mid, code, dest_id, level_start, level_end) VALUES (?, ?, ?, ?, ?)" ) )
		{
			ps.setInt( 1, mid );
			ps.setString( 2, code );
			ps.setInt( 3, destId );
			if( levelStart.length() > 0 && levelEnd.length() > 0 )
			{
				ps.setInt( 4, Utils.parseInt( levelStart, 0 ) );
				ps.setInt( 5, Utils.parseInt( levelEnd, 0 ) );
			}
			else
			{
				ps.setNull( 4, Types.INTEGER );
				ps.setNull( 5, Types.INTEGER );
			}
			ps.executeUpdate();
		}
	}
}
