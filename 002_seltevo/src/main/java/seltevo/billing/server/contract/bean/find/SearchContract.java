package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

/**
 * One way of finding a contract by a field of a register line. Settings (keys after
 * "search.N."): pos - number of the field (from 1, 0 - not used); type - what the value is:
 * title (the contract title, the default), id (the contract id) or param (the value of text
 * parameter pid); pid - the text parameter; regexp - the value is taken from the field by this
 * expression (its first group, or the whole match).
 */
public class SearchContract
{
	public static final String TYPE_TITLE = "title";
	public static final String TYPE_ID = "id";
	public static final String TYPE_PARAM = "param";

	/** field number in the line, from 1; 0 - not used */
	public int pos;
	public String type = TYPE_TITLE;
	public int pid;
	public Pattern regexp;

	public SearchContract( Map<String, String> params )
	{
		pos = Utils.parseInt( params.get( "pos" ), 0 );
		if( Utils.notBlankString( params.get( "type" ) ) )
		{
			type = params.get( "type" ).trim();
		}
		pid = Utils.parseInt( params.get( "pid" ), 0 );
		if( Utils.notBlankString( params.get( "regexp" ) ) )
		{
			regexp = Pattern.compile( params.get( "regexp" ) );
		}
	}

	/**
	 * The value this search takes from the line, or null when the line has none.
	 */
	public String getValue( String[] line )
	{
		if( pos <= 0 || pos > line.length || line[pos - 1] == null )
		{
			return null;
		}
		String value = line[pos - 1].trim();
		if( regexp != null )
		{
			Matcher m = regexp.matcher( value );
			if( !m.find() )
			{
				return null;
			}
			value = m.groupCount() > 0 ? m.group( 1 ) : m.group();
			if( value == null )
			{
				return null;
			}
			value = value.trim();
		}
		return value.length() > 0 ? value : null;
	}

	/**
	 * Ids of the contracts open on date whose title, id or parameter equals value.
	 */
	public Set<Integer> find( Connection con, Calendar date, String value )
		throws SQLException
	{
		String open = " AND (c.date1 IS NULL OR c.date1<=?) AND (c.date2 IS NULL OR c.date2>=?)";
		String query;
		if( TYPE_ID.equals( type ) )
		{
			query = "SELECT c.id FROM contract AS c WHERE c.id=?" + open;
		}
		else if( TYPE_PARAM.equals( type ) )
		{
			query = "SELECT c.id FROM contract_parameter_type_1 AS p INNER JOIN contract AS c ON c.id=p.cid WHERE p.pid=? AND p.val=?" + open;
		}
		else
		{
			query = "SELECT c.id FROM contract AS c WHERE c.title=?" + open;
		}

		Set<Integer> result = new LinkedHashSet<Integer>();
		java.sql.Date day = new java.sql.Date( date.getTimeInMillis() );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			if( TYPE_PARAM.equals( type ) )
			{
				ps.setInt( index++, pid );
			}
			if( TYPE_ID.equals( type ) )
			{
				ps.setInt( index++, Utils.parseInt( value, 0 ) );
			}
			else
			{
				ps.setString( index++, value );
			}
			ps.setDate( index++, day );
			ps.setDate( index++, day );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return TYPE_PARAM.equals( type ) ? "параметр " + pid : TYPE_ID.equals( type ) ? "код договора" : "номер договора";
	}
}
