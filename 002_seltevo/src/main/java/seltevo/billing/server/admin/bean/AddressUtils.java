package seltevo.billing.server.admin.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * The address text of the address parameters (contract_parameter_type_2.address,
 * object_param_value_address.address), made from the address parts by a format.
 * <p>
 * The format is taken from the setting {@code <prefix>.format} (prefix "cp.N" for contract
 * parameter N, "op.N" for object parameter N), else {@code address.format}, else
 * {@link #DEFAULT_FORMAT}. In it ${index}, ${city}, ${area}, ${quarter}, ${street}, ${house} (number
 * with its fraction), ${flat}, ${room}, ${pod}, ${floor} and ${comment} give the parts; a piece in
 * [ ] is written only when all the parts it names are set, e.g. "[, кв. ${flat}]".
 * <p>
 * When an entry of the address directory changes, the onUpdate* methods write the address text
 * again for every value at the houses concerned.
 */
public class AddressUtils
{
	private static final Logger log = Logger.getLogger( AddressUtils.class );

	public static final String DEFAULT_FORMAT = "[${index}, ][${city}, ][${street}, ][д. ${house}][, кв. ${flat}][, комн. ${room}]" +
		"[, ${pod} под.][, ${floor} эт.][ (${comment})]";

	private static final Pattern MACRO = Pattern.compile( "\\$\\{(\\w+)\\}" );

	/**
	 * The address text of the parts by the format set for prefix ("cp.12", "op.3").
	 */
	public static String getAddress( Setup setup, AddressStruct address, String prefix )
	{
		String format = setup.get( prefix + ".format", null );
		if( Utils.isBlankString( format ) )
		{
			format = setup.get( "address.format", DEFAULT_FORMAT );
		}
		return format( format, getValues( address ) );
	}

	public static void onUpdateAddressCity( Setup setup, int id )
		throws SQLException, BGException
	{
		updateAddresses( setup, "SELECT h.id FROM address_house AS h INNER JOIN address_street AS s ON s.id=h.streetid WHERE s.cityid=?", id );
	}

	public static void onUpdateAddressArea( Setup setup, int id )
		throws SQLException, BGException
	{
		updateAddresses( setup, "SELECT id FROM address_house WHERE areaid=?", id );
	}

	public static void onUpdateAddressStreet( Setup setup, int id )
		throws SQLException, BGException
	{
		updateAddresses( setup, "SELECT id FROM address_house WHERE streetid=?", id );
	}

	public static void onUpdateAddressQuarter( Setup setup, int id )
		throws SQLException, BGException
	{
		updateAddresses( setup, "SELECT id FROM address_house WHERE quarterid=?", id );
	}

	public static void onUpdateHouse( Setup setup, int id )
		throws SQLException, BGException
	{
		updateAddresses( setup, "SELECT id FROM address_house WHERE id=?", id );
	}

	/**
	 * Writes again the address text of the contract and object address values at the houses that
	 * houseQuery (with the directory entry's id) selects, and the comments of those contracts. A
	 * new entry (id of 0 or less) has no values yet.
	 */
	private static void updateAddresses( Setup setup, String houseQuery, int id )
		throws SQLException, BGException
	{
		if( id <= 0 )
		{
			return;
		}

		Connection con = setup.getDBConnectionFromPool();
		try
		{
			List<Integer> houses = new ArrayList<Integer>();
			try( PreparedStatement ps = con.prepareStatement( houseQuery ) )
			{
				ps.setInt( 1, id );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					houses.add( rs.getInt( 1 ) );
				}
			}

			AddressDirectoryManager directoryManager = new AddressDirectoryManager( con );
			Set<Integer> contracts = new LinkedHashSet<Integer>();
			int count = 0;
			for( int houseId : houses )
			{
				AddressStruct house = getHouseAddress( directoryManager, houseId );
				if( house == null )
				{
					continue;
				}
				count += updateValues( con, setup, house, houseId, contracts,
					"SELECT cid, pid, flat, room, pod, floor, comment FROM contract_parameter_type_2 WHERE hid=?",
					"UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?", "cp." );
				count += updateValues( con, setup, house, houseId, null,
					"SELECT object_id, param_id, flat, room, pod, floor, comment FROM object_param_value_address WHERE hid=?",
					"UPDATE object_param_value_address SET address=? WHERE object_id=? AND param_id=?", "op." );
			}

			CommentPatternManager commentManager = new CommentPatternManager( con );
			for( int cid : contracts )
			{
				commentManager.updateContractComment( cid );
			}
			log.info( "Address text updated for " + count + " values at " + houses.size() + " houses" );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Writes the address text of each value at the house (rows of selectQuery: owner id, parameter
	 * id, flat, room, pod, floor, comment); the owner ids go to owners when it is given. Returns the
	 * number of values.
	 */
	private static int updateValues( Connection con, Setup setup, AddressStruct house, int houseId, Set<Integer> owners,
		String selectQuery, String updateQuery, String prefix )
		throws SQLException
	{
		int count = 0;
		try( PreparedStatement ps = con.prepareStatement( selectQuery );
			 PreparedStatement update = con.prepareStatement( updateQuery ) )
		{
			ps.setInt( 1, houseId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int ownerId = rs.getInt( 1 );
				int paramId = rs.getInt( 2 );
				int pod = rs.getInt( 5 );
				int floor = rs.getInt( 6 );

				// the same parts as the actions that save an address value give
				AddressStruct address = copyHouse( house );
				address.setFlat( rs.getString( 3 ) );
				address.setRoom( rs.getString( 4 ) );
				address.setPod( pod > 0 ? String.valueOf( pod ) : null );
				address.setFloor( floor != 0 ? String.valueOf( floor ) : null );
				address.setComment( rs.getString( 7 ) );

				update.setString( 1, getAddress( setup, address, prefix + paramId ) );
				update.setInt( 2, ownerId );
				update.setInt( 3, paramId );
				update.executeUpdate();

				if( owners != null )
				{
					owners.add( ownerId );
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * The parts of the house's address (index, city, area, quarter, street, house), or null when
	 * the house or its street is not in the directory.
	 */
	private static AddressStruct getHouseAddress( AddressDirectoryManager directoryManager, int houseId )
		throws BGException
	{
		AddressHouse house = directoryManager.getAddressHouse( houseId );
		if( house == null )
		{
			return null;
		}
		AddressStreet street = directoryManager.getAddressStreet( house.getStreetId() );
		if( street == null )
		{
			return null;
		}
		AddressCity city = directoryManager.getAddressCity( street.getCityId() );
		AddressArea area = directoryManager.getAddressArea( house.getAreaId() );
		AddressQuarter quarter = directoryManager.getAddressQuarter( house.getQuarterId() );

		AddressStruct result = new AddressStruct();
		result.setIndex( house.getPostIndex() );
		result.setCity( city != null ? city.getTitle() : null );
		result.setArea( area != null ? area.getTitle() : null );
		result.setQuarter( quarter != null ? quarter.getTitle() : null );
		result.setStreet( street.getTitle() );
		result.setHouse( String.valueOf( house.getHouse() ) );
		result.setFrac( house.getFrac() );
		return result;
	}

	private static AddressStruct copyHouse( AddressStruct house )
	{
		AddressStruct result = new AddressStruct();
		result.setIndex( house.getIndex() );
		result.setCity( house.getCity() );
		result.setArea( house.getArea() );
		result.setQuarter( house.getQuarter() );
		result.setStreet( house.getStreet() );
		result.setHouse( house.getHouse() );
		result.setFrac( house.getFrac() );
		return result;
	}

	private static Map<String, String> getValues( AddressStruct address )
	{
		Map<String, String> values = new HashMap<String, String>();
		values.put( "index", address.getIndex() );
		values.put( "city", address.getCity() );
		values.put( "area", address.getArea() );
		values.put( "quarter", address.getQuarter() );
		values.put( "street", address.getStreet() );
		values.put( "house", getHouse( address.getHouse(), address.getFrac() ) );
		values.put( "flat", address.getFlat() );
		values.put( "room", address.getRoom() );
		values.put( "pod", address.getPod() );
		values.put( "floor", address.getFloor() );
		values.put( "comment", address.getComment() );
		return values;
	}

	/**
	 * The number with its fraction: "12" and "/3" or "3" give "12/3", "12" and "a" give "12a".
	 */
	private static String getHouse( String house, String frac )
	{
		StringBuilder result = new StringBuilder( Utils.maskNull( house ).trim() );
		String f = Utils.maskNull( frac ).trim();
		if( f.length() > 0 && Character.isDigit( f.charAt( 0 ) ) )
		{
			result.append( '/' );
		}
		result.append( f );
		return result.toString();
	}

	/**
	 * The format with its macros replaced; a [ ] piece is dropped when a part it names is blank.
	 */
	private static String format( String format, Map<String, String> values )
	{
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while( pos < format.length() )
		{
			int start = format.indexOf( '[', pos );
			int end = start >= 0 ? format.indexOf( ']', start ) : -1;
			if( start < 0 || end < 0 )
			{
				result.append( replace( format.substring( pos ), values, false ) );
				break;
			}
			result.append( replace( format.substring( pos, start ), values, false ) );
			String piece = replace( format.substring( start + 1, end ), values, true );
			if( piece != null )
			{
				result.append( piece );
			}
			pos = end + 1;
		}

		// a piece written without the one after it may leave a separator at the end
		String text = result.toString().trim();
		while( text.endsWith( "," ) )
		{
			text = text.substring( 0, text.length() - 1 ).trim();
		}
		return text;
	}

	/**
	 * The text with its macros replaced; null when required and a part it names is blank.
	 */
	private static String replace( String text, Map<String, String> values, boolean required )
	{
		StringBuffer result = new StringBuffer();
		Matcher m = MACRO.matcher( text );
		while( m.find() )
		{
			String value = values.get( m.group( 1 ) );
			if( Utils.isBlankString( value ) )
			{
				if( required )
				{
					return null;
				}
				value = "";
			}
			m.appendReplacement( result, Matcher.quoteReplacement( value.trim() ) );
		}
		m.appendTail( result );
		return result.toString();
	}
}
