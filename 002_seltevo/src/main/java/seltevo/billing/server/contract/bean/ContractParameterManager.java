package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Values of the contract parameters (contract_parameters_pref.pt gives the type):
 * 1 text (contract_parameter_type_1.val), 2 address (contract_parameter_type_2),
 * 3 e-mail (contract_parameter_type_3, subscriptions in contract_parameter_type_3_mail),
 * 4 services per address (contract_parameter_type_4), 5 flag (contract_parameter_type_5.val 0/1),
 * 6 date (contract_parameter_type_6.val), 7 list (contract_parameter_type_7.val =
 * contract_parameter_type_7_values.id), 8 contract (contract_parameter_type_8.val = contract id),
 * 9 phone (contract_parameter_type_phone.value, numbers in contract_parameter_type_phone_item).
 * <p>
 * A parameter with history on (contract_parameters_pref.history) has every change written to
 * contract_parameter_log: the value as text, or NULL when the value was removed.
 */
public class ContractParameterManager
{
	private static final Logger log = Logger.getLogger( ContractParameterManager.class );

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_ADDRESS = 2;
	public static final int TYPE_EMAIL = 3;
	public static final int TYPE_SERVICE = 4;
	public static final int TYPE_FLAG = 5;
	public static final int TYPE_DATE = 6;
	public static final int TYPE_LIST = 7;
	public static final int TYPE_CONTRACT = 8;
	public static final int TYPE_PHONE = 9;

	/** the tables copied with the parameters of a contract (type 3 is copied with its subscriptions) */
	private static final String[] PARAM_TABLES = { "contract_parameter_type_1", "contract_parameter_type_2",
		"contract_parameter_type_4", "contract_parameter_type_5", "contract_parameter_type_6", "contract_parameter_type_7",
		"contract_parameter_type_8", "contract_parameter_type_phone", "contract_parameter_type_phone_item" };

	private Connection con;

	public ContractParameterManager( Connection con )
	{
		this.con = con;
	}

	// ---------------------------------------------------------------- text

	/**
	 * The text value, or null when it is not set.
	 */
	public String getStringParam( int cid, int pid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	public void setStringParam( int cid, int pid, String value, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_1", cid, pid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setString( 3, value );
			ps.executeUpdate();
		}
		logChange( TYPE_TEXT, cid, pid, userId, value );
	}

	public void deleteStringParam( int cid, int pid, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_1", cid, pid );
		logChange( TYPE_TEXT, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- address

	public void setAddressParam( int cid, int pid, ContractAddressParamValue value, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_2", cid, pid );
		String query = "INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, room, pod, floor, comment, address) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setInt( 3, value.getHouseId() );
			ps.setString( 4, Utils.maskNull( value.getFlat() ) );
			ps.setString( 5, Utils.maskNull( value.getRoom() ) );
			ps.setInt( 6, value.getPod() );
			ps.setInt( 7, value.getFloor() );
			ps.setString( 8, Utils.maskNull( value.getComment() ) );
			ps.setString( 9, Utils.maskNull( value.getAddress() ) );
			ps.executeUpdate();
		}
		AddressParamCache.setValue( cid, pid, value );
		logChange( TYPE_ADDRESS, cid, pid, userId, value.getAddress() );
	}

	public void deleteAddressParam( int cid, int pid, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_2", cid, pid );
		AddressParamCache.setValue( cid, pid, null );
		logChange( TYPE_ADDRESS, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- e-mail

	/**
	 * The e-mail value of the parameter (the first row, if there are several), or null.
	 */
	public ContractEmailParamValue getEmailParam( int cid, int pid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, email, name FROM contract_parameter_type_3 WHERE cid=? AND pid=? ORDER BY id LIMIT 1" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			ContractEmailParamValue value = new ContractEmailParamValue();
			value.setId( rs.getInt( 1 ) );
			value.setEmail( Utils.maskNull( rs.getString( 2 ) ) );
			value.setName( Utils.maskNull( rs.getString( 3 ) ) );
			return value;
		}
	}

	/**
	 * The stored texts (addresses one a line) of every e-mail parameter of the contract.
	 */
	public List<String> getEmailParameterByContractId( int cid )
		throws SQLException
	{
		List<String> result = new ArrayList<String>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT email FROM contract_parameter_type_3 WHERE cid=? ORDER BY pid, id" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String email = rs.getString( 1 );
				if( Utils.notBlankString( email ) )
				{
					result.add( email );
				}
			}
		}
		return result;
	}

	/**
	 * Sets the addresses (one a line) and the mailing lists subscribed (ids, comma separated);
	 * empty addresses remove the value with its subscriptions.
	 */
	public void setEmailParam( int cid, int pid, String email, String mailIds, int userId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE m FROM contract_parameter_type_3_mail AS m INNER JOIN contract_parameter_type_3 AS e ON m.eid=e.id WHERE e.cid=? AND e.pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.executeUpdate();
		}
		deleteValue( "contract_parameter_type_3", cid, pid );
		if( email.length() > 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS );
				PreparedStatement mail = con.prepareStatement( "INSERT INTO contract_parameter_type_3_mail (eid, mailid) VALUES (?, ?)" ) )
			{
				ps.setInt( 1, cid );
				ps.setInt( 2, pid );
				ps.setString( 3, email );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				for( int mailId : Utils.stringToIntegerList( mailIds ) )
				{
					mail.setInt( 1, rs.getInt( 1 ) );
					mail.setInt( 2, mailId );
					mail.executeUpdate();
				}
			}
		}
		logChange( TYPE_EMAIL, cid, pid, userId, email.length() > 0 ? email : null );
	}

	// ---------------------------------------------------------------- flag

	public void setFlagParam( int cid, int pid, boolean value, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_5", cid, pid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_5 (cid, pid, val) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setInt( 3, value ? 1 : 0 );
			ps.executeUpdate();
		}
		logChange( TYPE_FLAG, cid, pid, userId, flagText( value ) );
	}

	// ---------------------------------------------------------------- date

	public void setDateParam( int cid, int pid, Date value, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_6", cid, pid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_6 (cid, pid, val) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setDate( 3, TimeUtils.convertDateToSqlDate( value ) );
			ps.executeUpdate();
		}
		logChange( TYPE_DATE, cid, pid, userId, TimeUtils.formatDate( value ) );
	}

	public void deleteDateParam( int cid, int pid, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_6", cid, pid );
		logChange( TYPE_DATE, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- list

	/**
	 * Sets the list parameter to the item value (contract_parameter_type_7_values.id).
	 */
	public void setListParam( int cid, int pid, int value, int userId )
		throws SQLException
	{
		setIntValue( "contract_parameter_type_7", TYPE_LIST, cid, pid, value, userId );
	}

	public void deleteListParam( int cid, int pid, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_7", cid, pid );
		logChange( TYPE_LIST, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- contract (type 8)

	/**
	 * Sets the parameter of type "contract" to a contract id.
	 */
	public void setIntegerParam( int cid, int pid, int value, int userId )
		throws SQLException
	{
		setIntValue( "contract_parameter_type_8", TYPE_CONTRACT, cid, pid, value, userId );
	}

	/** Replaces the integer value (a list item or a contract id) of the parameter in its table and logs the change. */
	private void setIntValue( String table, int type, int cid, int pid, int value, int userId )
		throws SQLException
	{
		deleteValue( table, cid, pid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (cid, pid, val) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setInt( 3, value );
			ps.executeUpdate();
		}
		logChange( type, cid, pid, userId, getParameterText( cid, pid, type ) );
	}

	public void deleteIntegerParam( int cid, int pid, int userId )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_8", cid, pid );
		logChange( TYPE_CONTRACT, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- phone

	/**
	 * The phone value with its numbers in their order, or null when it is not set.
	 */
	public ContractPhoneParamValue getPhoneParam( int cid, int pid )
		throws SQLException
	{
		ContractPhoneParamValue value;
		try( PreparedStatement ps = con.prepareStatement( "SELECT value FROM contract_parameter_type_phone WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			value = new ContractPhoneParamValue();
			value.setPhones( Utils.maskNull( rs.getString( 1 ) ) );
		}

		String query = "SELECT phone, format, comment FROM contract_parameter_type_phone_item WHERE cid=? AND pid=? ORDER BY pos";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				PhoneParamItem item = new PhoneParamItem();
				item.setPhone( Utils.maskNull( rs.getString( 1 ) ) );
				item.setFormat( Utils.maskNull( rs.getString( 2 ) ) );
				item.setComment( Utils.maskNull( rs.getString( 3 ) ) );
				value.addPhoneItem( item );
			}
		}
		return value;
	}

	/**
	 * Stores the phone value: its text and the numbers that are filled in, in their order.
	 */
	public void updatePhoneParam( int cid, int pid, ContractPhoneParamValue value, int userId )
		throws SQLException
	{
		deletePhoneValue( cid, pid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_phone (cid, pid, value) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.setString( 3, Utils.maskNull( value.getPhones() ) );
			ps.executeUpdate();
		}

		String query = "INSERT INTO contract_parameter_type_phone_item (cid, pid, pos, phone, format, comment) VALUES (?, ?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int pos = 0;
			for( PhoneParamItem item : value )
			{
				if( Utils.isBlankString( item.getPhone() ) )
				{
					continue;
				}
				ps.setInt( 1, cid );
				ps.setInt( 2, pid );
				ps.setInt( 3, ++pos );
				ps.setString( 4, item.getPhone().trim() );
				ps.setString( 5, Utils.maskNull( item.getFormat() ) );
				ps.setString( 6, Utils.maskNull( item.getComment() ) );
				ps.executeUpdate();
			}
		}
		logChange( TYPE_PHONE, cid, pid, userId, value.getPhones() );
	}

	public void deletePhoneParam( int cid, int pid, int userId )
		throws SQLException
	{
		deletePhoneValue( cid, pid );
		logChange( TYPE_PHONE, cid, pid, userId, null );
	}

	// ---------------------------------------------------------------- whole parameters

	/**
	 * Removes the values of parameter pid (of type pt) from every contract.
	 */
	public void deleteParam( int pt, int pid )
		throws SQLException
	{
		switch( pt )
		{
			case TYPE_EMAIL:
				execute( "DELETE m FROM contract_parameter_type_3_mail AS m INNER JOIN contract_parameter_type_3 AS e ON m.eid=e.id WHERE e.pid=?", pid );
				execute( "DELETE FROM contract_parameter_type_3 WHERE pid=?", pid );
				break;

			case TYPE_PHONE:
				execute( "DELETE FROM contract_parameter_type_phone WHERE pid=?", pid );
				execute( "DELETE FROM contract_parameter_type_phone_item WHERE pid=?", pid );
				break;

			default:
				String table = getTable( pt );
				if( table != null )
				{
					execute( "DELETE FROM " + table + " WHERE pid=?", pid );
				}
				if( pt == TYPE_ADDRESS )
				{
					// services bound to this address parameter
					execute( "DELETE FROM contract_parameter_type_4 WHERE val1=?", pid );
					AddressParamCache.reset();
				}
				break;
		}
	}

	/**
	 * Removes the change history of parameter pid (of type pt) of every contract.
	 */
	public void deleteParamLog( int pt, int pid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_log WHERE pt=? AND pid=?" ) )
		{
			ps.setInt( 1, pt );
			ps.setInt( 2, pid );
			ps.executeUpdate();
		}
	}

	/**
	 * The changes of the contract's parameter, oldest first; pt below 1 means any type.
	 */
	public List<ParameterHistoryEntry> getParameterHistory( int cid, int pid, int pt )
		throws SQLException
	{
		List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
		String query = "SELECT l.dt, l.uid, l.value, u.name, u.login FROM contract_parameter_log AS l LEFT JOIN user AS u ON u.id=l.uid " +
			"WHERE l.cid=? AND l.pid=?" + (pt > 0 ? " AND l.pt=?" : "") + " ORDER BY l.dt, l.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			if( pt > 0 )
			{
				ps.setInt( 3, pt );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ParameterHistoryEntry entry = new ParameterHistoryEntry();
				entry.setDate( rs.getTimestamp( 1 ) );
				entry.setValue( rs.getString( 3 ) );
				entry.setUser( userTitle( rs.getInt( 2 ), rs.getString( 4 ), rs.getString( 5 ) ) );
				result.add( entry );
			}
		}
		return result;
	}

	/**
	 * Removes the change history of the contract's parameter; pt below 1 means any type.
	 */
	public void clearParameterHistory( int cid, int pid, int pt )
		throws SQLException
	{
		String query = "DELETE FROM contract_parameter_log WHERE cid=? AND pid=?" + (pt > 0 ? " AND pt=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			if( pt > 0 )
			{
				ps.setInt( 3, pt );
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Copies the parameter values matching where (SQL on the columns cid and pid, e.g.
	 * "cid=5 AND pid IN (1,2)") with the columns of valuesPairs replaced (e.g. cid of the new
	 * contract). E-mail values are copied with their subscriptions.
	 */
	public void copyContractParams( String where, Map<String, ColumnValue> valuesPairs )
		throws SQLException
	{
		TableCopier copier = new TableCopier( con );
		for( String table : PARAM_TABLES )
		{
			copier.copyRecord( table, where, valuesPairs );
		}

		List<Integer> emailIds = new ArrayList<Integer>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract_parameter_type_3 WHERE " + where ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				emailIds.add( rs.getInt( 1 ) );
			}
		}
		for( Integer id : emailIds )
		{
			int newId = copier.copyRecord( "contract_parameter_type_3", "id=" + id, valuesPairs );
			Map<String, ColumnValue> mailValues = new HashMap<String, ColumnValue>();
			mailValues.put( "eid", new ColumnValue( true, newId ) );
			copier.copyRecord( "contract_parameter_type_3_mail", "eid=" + id, mailValues );
		}

		AddressParamCache.reset();
	}

	/**
	 * The parameters of the type whose values are kept in table (column valueColumn holds the
	 * value), as pid and title in their sort order. With filled only those set for the contract;
	 * pids (a comma list, null - any) limits the parameters.
	 */
	public List<IdTitle> getAllParams( int cid, boolean filled, String table, String valueColumn, String pids )
		throws BGException
	{
		int pt = getType( table );
		List<Integer> pidList = pids != null ? Utils.stringToIntegerList( pids ) : null;
		List<IdTitle> result = new ArrayList<IdTitle>();
		if( pt <= 0 || (pidList != null && pidList.isEmpty()) )
		{
			return result;
		}

		StringBuilder query = new StringBuilder( "SELECT p.id, p.title FROM contract_parameters_pref AS p WHERE p.pt=?" );
		if( pidList != null )
		{
			query.append( " AND p.id IN (" ).append( Utils.listToString( pidList ) ).append( ")" );
		}
		if( filled )
		{
			query.append( " AND EXISTS (SELECT 1 FROM " ).append( table ).append( " AS v WHERE v.cid=? AND v.pid=p.id AND v." )
				.append( valueColumn ).append( " IS NOT NULL" );
			if( pt == TYPE_TEXT || pt == TYPE_ADDRESS || pt == TYPE_EMAIL || pt == TYPE_PHONE )
			{
				query.append( " AND v." ).append( valueColumn ).append( "<>''" );
			}
			query.append( ")" );
		}
		query.append( " ORDER BY p.sort, p.id" );

		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			ps.setInt( 1, pt );
			if( filled )
			{
				ps.setInt( 2, cid );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e.getMessage(), e );
		}
		return result;
	}

	// ---------------------------------------------------------------- value as text

	/**
	 * The value of the contract's parameter as text ("" when it is not set).
	 */
	public String getParameterText( int cid, int pid )
		throws SQLException
	{
		int pt = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT pt FROM contract_parameters_pref WHERE id=?" ) )
		{
			ps.setInt( 1, pid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				pt = rs.getInt( 1 );
			}
		}
		return getParameterText( cid, pid, pt );
	}

	/**
	 * The value of the contract's parameter of type pt as text ("" when it is not set): an e-mail
	 * parameter gives its addresses, a flag "да" or "нет", a date dd.MM.yyyy, a list the item's
	 * title, a contract parameter the contract's title, a service parameter "address: service"
	 * pairs.
	 */
	public String getParameterText( int cid, int pid, int pt )
		throws SQLException
	{
		String query;
		switch( pt )
		{
			case TYPE_TEXT:
				query = "SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?";
				break;
			case TYPE_ADDRESS:
				query = "SELECT address FROM contract_parameter_type_2 WHERE cid=? AND pid=?";
				break;
			case TYPE_EMAIL:
				query = "SELECT email FROM contract_parameter_type_3 WHERE cid=? AND pid=? ORDER BY id";
				break;
			case TYPE_SERVICE:
				query = "SELECT CONCAT(IFNULL(p.title, v.val1), ': ', IFNULL(d.title, v.val2)) FROM contract_parameter_type_4 AS v " +
					"LEFT JOIN contract_parameters_pref AS p ON p.id=v.val1 LEFT JOIN contract_parameter_type_4_directory AS d ON d.id=v.val2 " +
					"WHERE v.cid=? AND v.pid=? ORDER BY p.sort, v.val1";
				break;
			case TYPE_FLAG:
				query = "SELECT IF(val>0, '" + flagText( true ) + "', '" + flagText( false ) + "') FROM contract_parameter_type_5 WHERE cid=? AND pid=?";
				break;
			case TYPE_DATE:
				query = "SELECT DATE_FORMAT(val, '%d.%m.%Y') FROM contract_parameter_type_6 WHERE cid=? AND pid=?";
				break;
			case TYPE_LIST:
				query = "SELECT l.title FROM contract_parameter_type_7 AS v INNER JOIN contract_parameter_type_7_values AS l ON l.id=v.val " +
					"WHERE v.cid=? AND v.pid=?";
				break;
			case TYPE_CONTRACT:
				query = "SELECT IFNULL(c.title, v.val) FROM contract_parameter_type_8 AS v LEFT JOIN contract AS c ON c.id=v.val " +
					"WHERE v.cid=? AND v.pid=?";
				break;
			case TYPE_PHONE:
				query = "SELECT value FROM contract_parameter_type_phone WHERE cid=? AND pid=?";
				break;
			default:
				return "";
		}

		StringBuilder result = new StringBuilder();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String value = rs.getString( 1 );
				if( value == null )
				{
					continue;
				}
				if( pt == TYPE_EMAIL )
				{
					value = value.trim().replaceAll( "\\s*[\r\n]+\\s*", ", " );
				}
				if( result.length() > 0 )
				{
					result.append( pt == TYPE_SERVICE ? "; " : ", " );
				}
				result.append( value );
			}
		}
		return result.toString();
	}

	// ---------------------------------------------------------------- helpers

	/** The value table of type pt (the phone numbers are in a second table), or null. */
	private static String getTable( int pt )
	{
		if( pt == TYPE_PHONE )
		{
			return "contract_parameter_type_phone";
		}
		return pt >= TYPE_TEXT && pt <= TYPE_CONTRACT ? "contract_parameter_type_" + pt : null;
	}

	/** The type whose values table is; 0 for an unknown table. */
	private static int getType( String table )
	{
		for( int pt = TYPE_TEXT; pt <= TYPE_PHONE; pt++ )
		{
			if( table.equals( getTable( pt ) ) )
			{
				return pt;
			}
		}
		return 0;
	}

	private static String flagText( boolean value )
	{
		return value ? "да" : "нет";
	}

	private static String userTitle( int uid, String name, String login )
	{
		if( Utils.notBlankString( name ) )
		{
			return name;
		}
		if( Utils.notBlankString( login ) )
		{
			return login;
		}
		return uid == -1 ? "Абонент" : uid <= 0 ? "Система" : String.valueOf( uid );
	}

	private void deleteValue( String table, int cid, int pid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.executeUpdate();
		}
	}

	private void deletePhoneValue( int cid, int pid )
		throws SQLException
	{
		deleteValue( "contract_parameter_type_phone", cid, pid );
		deleteValue( "contract_parameter_type_phone_item", cid, pid );
	}

	private void execute( String query, int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Writes the change to contract_parameter_log when the parameter keeps its history.
	 */
	private void logChange( int pt, int cid, int pid, int userId, String value )
		throws SQLException
	{
		boolean history = false;
		try( PreparedStatement ps = con.prepareStatement( "SELECT history FROM contract_parameters_pref WHERE id=?" ) )
		{
			ps.setInt( 1, pid );
			ResultSet rs = ps.executeQuery();
			history = rs.next() && rs.getInt( 1 ) > 0;
		}
		if( !history )
		{
			return;
		}

		String query = "INSERT INTO contract_parameter_log (pt, cid, pid, dt, uid, value) VALUES (?, ?, ?, NOW(), ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, pt );
			ps.setInt( 2, cid );
			ps.setInt( 3, pid );
			ps.setInt( 4, userId );
			ps.setString( 5, value );
			ps.executeUpdate();
		}
		log.debug( "Parameter pid=" + pid + " of cid=" + cid + " set to " + value + " by " + userId );
	}
}
