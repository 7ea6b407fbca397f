package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Contract data for the contract window, the contract card and notices.
 */
public class ContractUtils
{
	private Connection con;

	public ContractUtils( Connection con )
	{
		this.con = con;
	}

	/**
	 * The contract's title, with withComment followed by " [ comment ]" when it has a comment;
	 * "" for an unknown contract.
	 */
	public String getContractTitle( int cid, boolean withComment )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT title, comment FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return "";
			}
			String title = Utils.maskNull( rs.getString( 1 ) );
			String comment = rs.getString( 2 );
			return withComment && Utils.notBlankString( comment ) ? title + " [ " + comment + " ]" : title;
		}
	}

	/**
	 * Writes the contract's parameters for the parameter table: to rootNode an element "condel"
	 * with the contract's parameter group (pgid) and hidden flag (del), to parameters one element
	 * "parameter" (pid, pt, title, value, history - the history icon name or "") for each parameter
	 * of the contract's group (every parameter for group 0), in sort order. A flag's value is
	 * "1" or "0".
	 */
	public void addContractParameters( int cid, Element parameters, Element rootNode )
		throws SQLException
	{
		int pgid = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT pgid, del FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			Element condel = XMLUtils.newElement( rootNode, "condel" );
			if( rs.next() )
			{
				pgid = rs.getInt( 1 );
				condel.setAttribute( "pgid", String.valueOf( pgid ) );
				condel.setAttribute( "del", String.valueOf( rs.getInt( 2 ) ) );
			}
		}

		ContractParameterManager manager = new ContractParameterManager( con );
		for( String[] param : getParameterList( pgid ) )
		{
			int pid = Integer.parseInt( param[0] );
			int pt = Integer.parseInt( param[1] );
			String value;
			if( pt == ContractParameterManager.TYPE_FLAG )
			{
				value = getFlagValue( cid, pid ) ? "1" : "0";
			}
			else
			{
				value = manager.getParameterText( cid, pid, pt );
			}

			Element parameter = XMLUtils.newElement( parameters, "parameter" );
			parameter.setAttribute( "pid", param[0] );
			parameter.setAttribute( "pt", param[1] );
			parameter.setAttribute( "title", param[2] );
			parameter.setAttribute( "value", value );
			parameter.setAttribute( "history", "1".equals( param[3] ) ? "history" : "" );
		}
	}

	/**
	 * Writes the contract as XML for the cards: an element "contract" with its fields; with
	 * full also its groups and the parameters that are set. Nothing is written for an unknown
	 * contract.
	 */
	public void addContractXML( int cid, XMLStreamWriter w, boolean full )
		throws SQLException, XMLStreamException
	{
		String query = "SELECT c.id, c.title, c.comment, c.date1, c.date2, c.fc, c.mode, c.status, c.closesumma, c.gr, c.pgid, c.pfid, c.scid, " +
			"f.title FROM contract AS c LEFT JOIN firm AS f ON f.id=c.pfid WHERE c.id=?";
		long groups;
		int pgid;
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return;
			}
			groups = rs.getLong( 10 );
			pgid = rs.getInt( 11 );

			w.writeStartElement( "contract" );
			w.writeAttribute( "id", String.valueOf( rs.getInt( 1 ) ) );
			w.writeAttribute( "title", Utils.maskNull( rs.getString( 2 ) ) );
			w.writeAttribute( "comment", Utils.maskNull( rs.getString( 3 ) ) );
			w.writeAttribute( "date1", TimeUtils.formatDate( rs.getDate( 4 ) ) );
			w.writeAttribute( "date2", TimeUtils.formatDate( rs.getDate( 5 ) ) );
			w.writeAttribute( "fc", String.valueOf( rs.getInt( 6 ) ) );
			w.writeAttribute( "mode", String.valueOf( rs.getInt( 7 ) ) );
			w.writeAttribute( "status", String.valueOf( rs.getInt( 8 ) ) );
			w.writeAttribute( "status_title", ContractStatus.statusToString( rs.getInt( 8 ) ) );
			w.writeAttribute( "limit", Utils.formatBigDecimalSumm( rs.getBigDecimal( 9 ) ) );
			w.writeAttribute( "pgid", String.valueOf( pgid ) );
			w.writeAttribute( "scid", String.valueOf( rs.getInt( 13 ) ) );
			w.writeAttribute( "firm", Utils.maskNull( rs.getString( 14 ) ) );
		}

		if( full )
		{
			w.writeStartElement( "groups" );
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_group WHERE id>=0 AND id<64 ORDER BY id" ) )
			{
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					if( (groups & (1L << rs.getInt( 1 ))) != 0 )
					{
						w.writeStartElement( "group" );
						w.writeAttribute( "id", rs.getString( 1 ) );
						w.writeAttribute( "title", Utils.maskNull( rs.getString( 2 ) ) );
						w.writeEndElement();
					}
				}
			}
			w.writeEndElement();

			ContractParameterManager manager = new ContractParameterManager( con );
			w.writeStartElement( "parameters" );
			for( String[] param : getParameterList( pgid ) )
			{
				String value = manager.getParameterText( cid, Integer.parseInt( param[0] ), Integer.parseInt( param[1] ) );
				if( value.length() > 0 )
				{
					w.writeStartElement( "parameter" );
					w.writeAttribute( "pid", param[0] );
					w.writeAttribute( "pt", param[1] );
					w.writeAttribute( "title", param[2] );
					w.writeAttribute( "value", value );
					w.writeEndElement();
				}
			}
			w.writeEndElement();
		}

		w.writeEndElement();
		w.flush();
	}

	/**
	 * The parameters of group pgid (all for 0) in sort order: {pid, pt, title, history flag}.
	 */
	private List<String[]> getParameterList( int pgid )
		throws SQLException
	{
		String query = pgid > 0
			? "SELECT p.id, p.pt, p.title, p.history FROM contract_parameters_pref AS p INNER JOIN contract_parameter_group AS g ON g.pid=p.id " +
				"WHERE g.gid=? ORDER BY p.sort, p.id"
			: "SELECT p.id, p.pt, p.title, p.history FROM contract_parameters_pref AS p ORDER BY p.sort, p.id";
		List<String[]> result = new ArrayList<String[]>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( pgid > 0 )
			{
				ps.setInt( 1, pgid );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new String[] { rs.getString( 1 ), rs.getString( 2 ), Utils.maskNull( rs.getString( 3 ) ),
					rs.getInt( 4 ) > 0 ? "1" : "0" } );
			}
		}
		return result;
	}

	private boolean getFlagValue( int cid, int pid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT val FROM contract_parameter_type_5 WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			return rs.next() && rs.getInt( 1 ) > 0;
		}
	}
}
