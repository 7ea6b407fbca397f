package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Zone maps of the voice module mid as a table (rows id, title).
 */
public class ActionMap
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element data = createElement( createElement( rootNode, "table" ), "data" );
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM voice_zone_map WHERE mid=? ORDER BY title, id" ) )
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Element row = createElement( data, "row" );
				row.setAttribute( "id", String.valueOf( rs.getInt( 1 ) ) );
				row.setAttribute( "title", rs.getString( 2 ) );
			}
		}
	}
}
