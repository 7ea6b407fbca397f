package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * One zone map: element "map" with id and title.
 */
public class ActionMapGet
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM voice_zone_map WHERE id=? AND mid=?" ) )
		{
			ps.setInt( 1, id );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				throw new BGException( "Карта зон не найдена." );
			}
			Element map = createElement( rootNode, "map" );
			map.setAttribute( "id", String.valueOf( id ) );
			map.setAttribute( "title", rs.getString( 1 ) );
		}
	}
}
