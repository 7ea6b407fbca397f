package seltevo.billing.server.contract.bean;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Contract patterns: table contract_pattern, the services of a pattern in
 * contract_pattern_services (pid, sid). Lists are stored comma separated, the module settings
 * and objects as the XML of the data document.
 * <p>
 * The title mask (name_pattern) is text with macros:
 * <ul>
 * <li>${date:FORMAT} - the contract date in the SimpleDateFormat FORMAT, e.g. ${date:yyMM};</li>
 * <li>${number:N} (or ${number}) - the next number: one more than the largest number found at
 * this place in the titles of the existing contracts made by the same mask, padded with zeros to
 * N digits.</li>
 * </ul>
 * E.g. "A-${date:yy}-${number:4}" gives "A-24-0001", then "A-24-0002".
 */
public class ContractPatternManager
{
	private static final Logger log = Logger.getLogger( ContractPatternManager.class );

	private static final Pattern MACRO = Pattern.compile( "\\$\\{(\\w+)(?::([^}]*))?\\}" );

	private static final String SELECT_PATTERN = "SELECT id, title, closesumma, tariff, gr, mode, pgid, pfid, fc, dtl, tgid, script, " +
		"name_pattern, title_pattern_id, module_list, status, data FROM contract_pattern";

	private Connection con;

	public ContractPatternManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The pattern with its services, or null when there is none with this id.
	 */
	public ContractPattern getPattern( int id )
		throws SQLException
	{
		ContractPattern pattern = null;
		try( PreparedStatement ps = con.prepareStatement( SELECT_PATTERN + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				pattern = new ContractPattern();
				pattern.setTitle( rs.getString( "title" ) );
				pattern.setClosesumma( rs.getFloat( "closesumma" ) );
				pattern.setTariffPlanList( Utils.stringToList( rs.getString( "tariff" ) ) );
				pattern.setGroups( rs.getLong( "gr" ) );
				pattern.setMode( rs.getInt( "mode" ) );
				pattern.setParamsGroupID( rs.getInt( "pgid" ) );
				pattern.setFirmID( rs.getInt( "pfid" ) );
				pattern.setFc( rs.getInt( "fc" ) );
				pattern.setDaysToLive( rs.getInt( "dtl" ) );
				pattern.setTariffGroupList( Utils.stringToIntegerList( rs.getString( "tgid" ) ) );
				pattern.setScriptList( Utils.stringToIntegerList( rs.getString( "script" ) ) );
				pattern.setNamePattern( Utils.maskNull( rs.getString( "name_pattern" ) ) );
				pattern.setPatternID( rs.getInt( "title_pattern_id" ) );
				pattern.setModuleList( Utils.stringToList( rs.getString( "module_list" ) ) );
				pattern.setStatus( rs.getInt( "status" ) );
				String data = rs.getString( "data" );
				if( Utils.notBlankString( data ) )
				{
					pattern.setData( XMLUtils.parseDoc( data ) );
				}
			}
		}
		if( pattern == null )
		{
			return null;
		}

		List<String> services = new ArrayList<String>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT sid FROM contract_pattern_services WHERE pid=? ORDER BY sid" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				services.add( rs.getString( 1 ) );
			}
		}
		pattern.setServiceList( services );
		return pattern;
	}

	/**
	 * Saves the pattern: pid "new" (or anything that is not a positive id) adds a new one. The
	 * firm of an existing pattern is kept, as the editor does not send it.
	 */
	public void updateContaractPattern( String pid, ContractPattern pattern )
		throws SQLException
	{
		int id = Utils.parseInt( pid, 0 );
		String data = null;
		if( pattern.getData() != null )
		{
			StringWriter writer = new StringWriter();
			XMLUtils.serialize( pattern.getData(), writer );
			data = writer.toString();
		}

		String columns = "title=?, closesumma=?, tariff=?, gr=?, mode=?, pgid=?, fc=?, dtl=?, tgid=?, script=?, name_pattern=?, " +
			"title_pattern_id=?, module_list=?, status=?, data=?";
		String query = id > 0 ? "UPDATE contract_pattern SET " + columns + " WHERE id=?"
			: "INSERT INTO contract_pattern SET " + columns + ", pfid=?";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setString( index++, pattern.getTitle() );
			ps.setFloat( index++, pattern.getClosesumma() );
			ps.setString( index++, Utils.listToString( pattern.getTariffPlanList() ) );
			ps.setLong( index++, pattern.getGroups() );
			ps.setInt( index++, pattern.getMode() );
			ps.setInt( index++, pattern.getParamsGroupID() );
			ps.setInt( index++, pattern.getFc() );
			ps.setInt( index++, pattern.getDaysToLive() );
			ps.setString( index++, Utils.listToString( pattern.getTariffGroupList() ) );
			ps.setString( index++, Utils.listToString( pattern.getScriptList() ) );
			ps.setString( index++, pattern.getNamePattern() );
			ps.setInt( index++, pattern.getPatternID() );
			ps.setString( index++, Utils.listToString( pattern.getModuleList() ) );
			ps.setInt( index++, pattern.getStatus() );
			ps.setString( index++, data );
			ps.setInt( index++, id > 0 ? id : pattern.getFirmID() );
			ps.executeUpdate();

			if( id <= 0 )
			{
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					id = rs.getInt( 1 );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_pattern_services WHERE pid=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_pattern_services (pid, sid) VALUES (?, ?)" ) )
		{
			for( String sid : pattern.getServiceList() )
			{
				int serviceId = Utils.parseInt( sid, 0 );
				if( serviceId > 0 )
				{
					ps.setInt( 1, id );
					ps.setInt( 2, serviceId );
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * The title for a contract made from the pattern on date, by the pattern's title mask; "" when
	 * the pattern has no mask.
	 */
	public static String getContractTitle( Connection con, ContractPattern pattern, Calendar date )
		throws SQLException
	{
		return getContractTitle( con, pattern.getNamePattern(), date );
	}

	/**
	 * The title made by the mask (see the class comment) for a contract of date; "" for a blank
	 * mask.
	 */
	public static String getContractTitle( Connection con, String mask, Calendar date )
		throws SQLException
	{
		if( Utils.isBlankString( mask ) )
		{
			return "";
		}

		// the text before the first number macro, and after it (with the later numbers left as macros)
		StringBuilder prefix = new StringBuilder();
		StringBuilder suffix = new StringBuilder();
		int width = -1;
		int numberCount = 0;

		Matcher m = MACRO.matcher( mask );
		int end = 0;
		while( m.find() )
		{
			StringBuilder part = width < 0 ? prefix : suffix;
			part.append( mask, end, m.start() );
			end = m.end();

			String name = m.group( 1 );
			String arg = m.group( 2 );
			if( "date".equals( name ) )
			{
				part.append( new SimpleDateFormat( Utils.notBlankString( arg ) ? arg : "yyyyMMdd" ).format( date.getTime() ) );
			}
			else if( "number".equals( name ) )
			{
				if( width < 0 )
				{
					width = Math.max( Utils.parseInt( arg, 0 ), 0 );
				}
				else
				{
					// every further number macro repeats the same number
					suffix.append( "\u0000" );
				}
				numberCount++;
			}
			else
			{
				part.append( m.group() );
			}
		}
		(width < 0 ? prefix : suffix).append( mask.substring( end ) );

		if( numberCount == 0 )
		{
			return prefix.toString();
		}

		String[] tail = suffix.toString().split( "\u0000", -1 );
		StringBuilder like = new StringBuilder( escapeLike( prefix.toString() ) );
		StringBuilder regexp = new StringBuilder( Pattern.quote( prefix.toString() ) );
		for( int i = 0; i < tail.length; i++ )
		{
			like.append( '%' ).append( escapeLike( tail[i] ) );
			regexp.append( i == 0 ? "(\\d+)" : "\\1" ).append( Pattern.quote( tail[i] ) );
		}

		long max = 0;
		Pattern titlePattern = Pattern.compile( regexp.toString() );
		try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM contract WHERE title LIKE ?" ) )
		{
			ps.setString( 1, like.toString() );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Matcher tm = titlePattern.matcher( rs.getString( 1 ) );
				if( tm.matches() && tm.group( 1 ).length() < 19 )
				{
					max = Math.max( max, Long.parseLong( tm.group( 1 ) ) );
				}
			}
		}

		String number = String.valueOf( max + 1 );
		while( number.length() < width )
		{
			number = "0" + number;
		}

		StringBuilder result = new StringBuilder( prefix );
		for( int i = 0; i < tail.length; i++ )
		{
			result.append( number ).append( tail[i] );
		}
		log.debug( "Title by mask " + mask + ": " + result );
		return result.toString();
	}

	private static String escapeLike( String value )
	{
		return value.replace( "\\", "\\\\" ).replace( "%", "\\%" ).replace( "_", "\\_" );
	}
}
