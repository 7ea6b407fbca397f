package ru.seltevo.bgbilling.kernel.tariff.voice.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Element;

/**
 * Writes the geographic codes of a voice module as the nested "n" elements the client's code and
 * zone trees read: one top element with an empty code ("all codes"), under it each code inside
 * the element of its longest shorter prefix. Attributes: c code, t direction title, d direction
 * id, sl/el levels; with a zone map also i/z, the zone the map gives the code.
 */
public class VoiceCodeTree
{
	private final Connection con;

	public VoiceCodeTree( Connection con )
	{
		this.con = con;
	}

	/**
	 * @param mapId zone map whose zones are added, 0 - none
	 */
	public void write( Element parent, int mid, int mapId )
		throws SQLException
	{
		Element top = parent.getOwnerDocument().createElement( "n" );
		top.setAttribute( "c", "" );
		top.setAttribute( "t", "Все коды" );
		parent.appendChild( top );

		String query = "SELECT c.code, c.dest_id, d.title, c.level_start, c.level_end, z.zone FROM voice_code AS c"
					   + " LEFT JOIN voice_dest AS d ON d.id=c.dest_id"
					   + " LEFT JOIN voice_zone_map_item AS z ON z.map_id=? AND z.code=c.code"
					   + " WHERE c.mid=? ORDER BY c.code";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mapId );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			// open elements from the top down, each a prefix of the next
			Deque<Element> open = new ArrayDeque<Element>();
			open.push( top );
			while( rs.next() )
			{
				String code = rs.getString( 1 );
				while( open.size() > 1 && !code.startsWith( open.peek().getAttribute( "c" ) ) )
				{
					open.pop();
				}
				Element n = parent.getOwnerDocument().createElement( "n" );
				n.setAttribute( "c", code );
				n.setAttribute( "d", String.valueOf( rs.getInt( 2 ) ) );
				n.setAttribute( "t", rs.getString( 3 ) == null ? "" : rs.getString( 3 ) );
				n.setAttribute( "sl", rs.getObject( 4 ) == null ? "" : String.valueOf( rs.getInt( 4 ) ) );
				n.setAttribute( "el", rs.getObject( 5 ) == null ? "" : String.valueOf( rs.getInt( 5 ) ) );
				if( rs.getObject( 6 ) != null )
				{
					n.setAttribute( "i", String.valueOf( rs.getInt( 6 ) ) );
					n.setAttribute( "z", String.valueOf( rs.getInt( 6 ) ) );
				}
				open.peek().appendChild( n );
				open.push( n );
			}
		}
	}
}
