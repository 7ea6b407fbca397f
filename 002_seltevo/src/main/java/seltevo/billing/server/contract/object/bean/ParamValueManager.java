package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.CommonManager;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Values of objects' parameters. One table per kind of value, keyed by (object_id, param_id):
 * object_param_value_text (text, and flags as "1"/"0"), object_param_value_list (id of the list
 * value), object_param_value_date, object_param_value_address. These four are the tables a
 * contract's re-registration copies, so flags have no table of their own.
 * Changes of a parameter with history on are logged in object_param_value_log as the text shown
 * to the user; a null value there marks a removed value.
 */
public class ParamValueManager
	extends CommonManager
{
	private static final Logger log = Logger.getLogger( ParamValueManager.class );

	public ParamValueManager( Connection con )
	{
		super( con );
	}

	/**
	 * Writes the value and, when the parameter keeps history, logs the change under userId. An
	 * empty text, a missing date or list value 0 removes the value.
	 */
	public void updateParamValue( ParamValue paramValue, int userId )
		throws BGException
	{
		int objectId = paramValue.getObjectId();
		int paramId = paramValue.getParamId();
		try
		{
			// text shown in the history, null - the value is removed
			String historyValue;
			if( paramValue instanceof TextParamValue )
			{
				String value = ((TextParamValue)paramValue).getValue();
				historyValue = Utils.isEmptyString( value ) ? null : value;
				writeValue( "object_param_value_text", objectId, paramId, historyValue );
			}
			else if( paramValue instanceof FlagParamValue )
			{
				boolean value = ((FlagParamValue)paramValue).getValue();
				writeValue( "object_param_value_text", objectId, paramId, value ? "1" : "0" );
				historyValue = value ? "да" : "нет";
			}
			else if( paramValue instanceof ListParamValue )
			{
				int value = ((ListParamValue)paramValue).getValue();
				writeValue( "object_param_value_list", objectId, paramId, value > 0 ? value : null );
				ListValue listValue = value > 0 ? new ListValueManager( con ).getValue( value ) : null;
				historyValue = value <= 0 ? null : listValue != null ? listValue.getTitle() : String.valueOf( value );
			}
			else if( paramValue instanceof DateParamValue )
			{
				java.sql.Date value = TimeUtils.convertCalendarToSqlDate( ((DateParamValue)paramValue).getValue() );
				writeValue( "object_param_value_date", objectId, paramId, value );
				historyValue = value == null ? null : TimeUtils.formatDate( value );
			}
			else if( paramValue instanceof AddressParamValue )
			{
				AddressParamValue value = (AddressParamValue)paramValue;
				deleteValue( "object_param_value_address", objectId, paramId );
				String query = "INSERT INTO object_param_value_address (object_id, param_id, hid, pod, floor, flat, room, comment, address)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setInt( 1, objectId );
					ps.setInt( 2, paramId );
					ps.setInt( 3, value.getHouseId() );
					ps.setInt( 4, value.getPod() );
					ps.setInt( 5, value.getFloor() );
					ps.setString( 6, Utils.maskNull( value.getFlat() ) );
					ps.setString( 7, Utils.maskNull( value.getRoom() ) );
					ps.setString( 8, Utils.maskNull( value.getComment() ) );
					ps.setString( 9, Utils.maskNull( value.getAddress() ) );
					ps.executeUpdate();
				}
				historyValue = Utils.maskNull( value.getAddress() );
			}
			else
			{
				throw new BGException( "Неизвестный тип значения параметра: " + paramValue.getClass().getName() );
			}

			ObjectParam param = new ParamManager( con ).getParam( paramId );
			if( param != null && param.isHistory() )
			{
				String query = "INSERT INTO object_param_value_log (object_id, param_id, dt, user_id, value) VALUES (?, ?, NOW(), ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setInt( 1, objectId );
					ps.setInt( 2, paramId );
					ps.setInt( 3, userId );
					ps.setString( 4, historyValue );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * The object's value of a text parameter, or null. Read errors are logged and give null (the
	 * callers make object titles and may not throw).
	 */
	public TextParamValue getTextParamValue( int objectId, int paramId )
	{
		try( PreparedStatement ps = prepareRead( "SELECT value FROM object_param_value_text", objectId, paramId ) )
		{
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			TextParamValue value = new TextParamValue();
			setKey( value, objectId, paramId );
			value.setValue( rs.getString( 1 ) );
			return value;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * The object's value of a date parameter, or null; errors as in getTextParamValue.
	 */
	public DateParamValue getDateParamValue( int objectId, int paramId )
	{
		try( PreparedStatement ps = prepareRead( "SELECT value FROM object_param_value_date", objectId, paramId ) )
		{
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			DateParamValue value = new DateParamValue();
			setKey( value, objectId, paramId );
			value.setValue( TimeUtils.convertDateToCalendar( rs.getDate( 1 ) ) );
			return value;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * The object's value of a list parameter, or null; errors as in getTextParamValue.
	 */
	public ListParamValue getListParamValue( int objectId, int paramId )
	{
		try( PreparedStatement ps = prepareRead( "SELECT value FROM object_param_value_list", objectId, paramId ) )
		{
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			ListParamValue value = new ListParamValue();
			setKey( value, objectId, paramId );
			value.setValue( rs.getInt( 1 ) );
			return value;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * The object's value of an address parameter, or null; errors as in getTextParamValue.
	 */
	public AddressParamValue getAddressParamValue( int objectId, int paramId )
	{
		String query = "SELECT hid, pod, floor, flat, room, comment, address FROM object_param_value_address";
		try( PreparedStatement ps = prepareRead( query, objectId, paramId ) )
		{
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			AddressParamValue value = new AddressParamValue();
			setKey( value, objectId, paramId );
			value.setHouseId( rs.getInt( 1 ) );
			value.setPod( rs.getInt( 2 ) );
			value.setFloor( rs.getInt( 3 ) );
			value.setFlat( Utils.maskNull( rs.getString( 4 ) ) );
			value.setRoom( Utils.maskNull( rs.getString( 5 ) ) );
			value.setComment( Utils.maskNull( rs.getString( 6 ) ) );
			value.setAddress( Utils.maskNull( rs.getString( 7 ) ) );
			return value;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Logged changes of the object's parameter, oldest first. One log serves all parameter types,
	 * so the type pt is not needed to find them.
	 */
	public List<ParameterHistoryEntry> getParameterHistory( int objectId, int paramId, int pt )
		throws BGException
	{
		List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
		String query = "SELECT log.value, log.user_id, user.name, log.dt FROM object_param_value_log AS log" +
			" LEFT JOIN user ON user.id=log.user_id" +
			" WHERE log.object_id=? AND log.param_id=? ORDER BY log.dt, log.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ParameterHistoryEntry entry = new ParameterHistoryEntry();
				entry.setValue( rs.getString( 1 ) );
				String userName = rs.getString( 3 );
				entry.setUser( userName != null ? userName : "ID=" + rs.getInt( 2 ) );
				entry.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( 4 ) ) );
				result.add( entry );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Removes the logged changes of the object's parameter (pt as in getParameterHistory).
	 */
	public void clearParameterHistory( int objectId, int paramId, int pt )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param_value_log WHERE object_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Gives object toId copies of all parameter values of object fromId.
	 */
	public void copyObjectParams( int fromId, int toId )
		throws BGException
	{
		String[] columns =
		{
			"value",
			"value",
			"value",
			"hid, pod, floor, flat, room, comment, address"
		};
		try
		{
			for( int i = 0; i < ParamManager.VALUE_TABLES.length; i++ )
			{
				String table = ParamManager.VALUE_TABLES[i];
				String query = "INSERT INTO " + table + " (object_id, param_id, " + columns[i] + ")" +
					" SELECT ?, param_id, " + columns[i] + " FROM " + table + " WHERE object_id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setInt( 1, toId );
					ps.setInt( 2, fromId );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Removes the current values of all the object's parameters; the logged history stays.
	 */
	public void deleteActivityParamValues( int objectId )
		throws BGException
	{
		try
		{
			for( String table : ParamManager.VALUE_TABLES )
			{
				try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE object_id=?" ) )
				{
					ps.setInt( 1, objectId );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Replaces the object's value of the parameter in a one-column value table; null only removes
	 * it.
	 */
	private void writeValue( String table, int objectId, int paramId, Object value )
		throws SQLException
	{
		deleteValue( table, objectId, paramId );
		if( value == null )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (object_id, param_id, value) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			ps.setObject( 3, value );
			ps.executeUpdate();
		}
	}

	private void deleteValue( String table, int objectId, int paramId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE object_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			ps.executeUpdate();
		}
	}

	private PreparedStatement prepareRead( String select, int objectId, int paramId )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( select + " WHERE object_id=? AND param_id=? LIMIT 1" );
		ps.setInt( 1, objectId );
		ps.setInt( 2, paramId );
		return ps;
	}

	private void setKey( ParamValue value, int objectId, int paramId )
	{
		value.setObjectId( objectId );
		value.setParamId( paramId );
	}
}
