package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Objects of contracts (table object). pos orders the objects of a contract.
 */
public class ObjectManager
	extends CommonManager
{
	private static final String SELECT_OBJECT = "SELECT id, cid, type_id, title, date1, date2 FROM object";

	/** history button of a parameter row in the client: an icon name, empty - no icon */
	private static final String HISTORY_ICON = "history";

	public ObjectManager( Connection con )
	{
		super( con );
	}

	/**
	 * The object with this id, or null.
	 */
	public ContractObject getObject( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_OBJECT + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readObject( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * The contract's objects in their order.
	 */
	public List<ContractObject> getObjectList( int cid )
		throws BGException
	{
		List<ContractObject> result = new ArrayList<ContractObject>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_OBJECT + " WHERE cid=? ORDER BY pos, id" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readObject( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * The objects a contract may use: its own and, for a sub contract, those of its super contract.
	 * Without showAll only objects whose period covers today are given. The list may be added to.
	 */
	public List<ContractObject> getSuperObjectList( int cid, boolean showAll )
		throws BGException
	{
		List<ContractObject> all = getObjectList( cid );
		try( PreparedStatement ps = con.prepareStatement( "SELECT scid FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getInt( 1 ) > 0 )
			{
				all.addAll( getObjectList( rs.getInt( 1 ) ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}

		if( showAll )
		{
			return all;
		}
		List<ContractObject> result = new ArrayList<ContractObject>();
		Calendar today = new GregorianCalendar();
		for( ContractObject object : all )
		{
			if( TimeUtils.dateInRange( today, object.getDate1(), object.getDate2() ) )
			{
				result.add( object );
			}
		}
		return result;
	}

	/**
	 * Adds the object when its id is 0 (last in its contract; the new id is set into it), otherwise
	 * saves its title and period. Contract and type are not changed here.
	 */
	public void updateObject( ContractObject object )
		throws BGException
	{
		try
		{
			if( object.getId() <= 0 )
			{
				String query = "INSERT INTO object (cid, type_id, title, date1, date2, pos)" +
					" SELECT ?, ?, ?, ?, ?, IFNULL(MAX(pos), 0)+1 FROM object WHERE cid=?";
				try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
				{
					ps.setInt( 1, object.getContractId() );
					ps.setInt( 2, object.getTypeId() );
					ps.setString( 3, object.getTitle() );
					ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( object.getDate1() ) );
					ps.setDate( 5, TimeUtils.convertCalendarToSqlDate( object.getDate2() ) );
					ps.setInt( 6, object.getContractId() );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						object.setId( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				try( PreparedStatement ps = con.prepareStatement( "UPDATE object SET title=?, date1=?, date2=? WHERE id=?" ) )
				{
					ps.setString( 1, object.getTitle() );
					ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( object.getDate1() ) );
					ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( object.getDate2() ) );
					ps.setInt( 4, object.getId() );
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
	 * Deletes the object row (its parameter values are removed by ParamValueManager).
	 */
	public void deleteObject( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Swaps the object with the one before it (up) or after it in its contract's order, then
	 * writes the positions of the whole list anew (1, 2, ...). At either end nothing changes.
	 */
	public void orderObject( int id, boolean up )
		throws BGException
	{
		ContractObject object = getObject( id );
		if( object == null )
		{
			return;
		}
		List<ContractObject> list = getObjectList( object.getContractId() );
		int index = -1;
		for( int i = 0; i < list.size(); i++ )
		{
			if( list.get( i ).getId() == id )
			{
				index = i;
				break;
			}
		}
		int other = up ? index - 1 : index + 1;
		if( index < 0 || other < 0 || other >= list.size() )
		{
			return;
		}
		list.set( index, list.set( other, list.get( index ) ) );

		try( PreparedStatement ps = con.prepareStatement( "UPDATE object SET pos=? WHERE id=?" ) )
		{
			for( int i = 0; i < list.size(); i++ )
			{
				ps.setInt( 1, i + 1 );
				ps.setInt( 2, list.get( i ).getId() );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Gives the object to contract cidTo, last in its order. Parameter values go with the object.
	 */
	public void moveObject( int objectId, int cidTo )
		throws BGException
	{
		String query = "UPDATE object SET cid=?, pos=(SELECT p FROM (SELECT IFNULL(MAX(pos), 0)+1 AS p FROM object WHERE cid=?) AS last) WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cidTo );
			ps.setInt( 2, cidTo );
			ps.setInt( 3, objectId );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Adds to table one element per parameter of the object's type, in the type's order, with the
	 * attributes the client's parameter table reads: param_id, type_id (the parameter's type),
	 * title, value (as shown: list values by title, dates as dd.MM.yyyy, flags as 1/0) and history
	 * (icon of the history button, empty when the parameter keeps no history).
	 */
	public static void addObjectParams( Connection con, int objectId, Element table, ObjectType type )
		throws BGException
	{
		Map<Integer, ObjectParam> paramMap = new ParamManager( con ).getParamMap();
		ParamValueManager valueManager = new ParamValueManager( con );
		ListValueManager listValueManager = new ListValueManager( con );

		for( TypeParam typeParam : new TypeParamManager( con ).getTypeParamList( type.getId() ) )
		{
			ObjectParam param = paramMap.get( typeParam.getParamId() );
			if( param == null )
			{
				continue;
			}
			int paramId = param.getId();

			String value = "";
			switch( param.getTypeId() )
			{
				case ObjectParam.TYPE_TEXT:
				{
					TextParamValue textValue = valueManager.getTextParamValue( objectId, paramId );
					value = textValue != null ? textValue.getValue() : "";
					break;
				}
				case ObjectParam.TYPE_FLAG:
				{
					// flags are kept in the text table as 1/0
					TextParamValue textValue = valueManager.getTextParamValue( objectId, paramId );
					value = textValue != null ? textValue.getValue() : "0";
					break;
				}
				case ObjectParam.TYPE_LIST:
				{
					ListParamValue listValue = valueManager.getListParamValue( objectId, paramId );
					ListValue item = listValue != null ? listValueManager.getValue( listValue.getValue() ) : null;
					value = item != null ? item.getTitle() : "";
					break;
				}
				case ObjectParam.TYPE_DATE:
				{
					DateParamValue dateValue = valueManager.getDateParamValue( objectId, paramId );
					value = dateValue != null ? TimeUtils.formatDate( dateValue.getValue() ) : "";
					break;
				}
				case ObjectParam.TYPE_ADDRESS:
				{
					AddressParamValue addressValue = valueManager.getAddressParamValue( objectId, paramId );
					value = addressValue != null ? addressValue.getAddress() : "";
					break;
				}
			}

			Element element = table.getOwnerDocument().createElement( "param" );
			table.appendChild( element );
			element.setAttribute( "param_id", String.valueOf( paramId ) );
			element.setAttribute( "type_id", String.valueOf( param.getTypeId() ) );
			element.setAttribute( "title", param.getTitle() );
			element.setAttribute( "value", value != null ? value : "" );
			element.setAttribute( "history", param.isHistory() ? HISTORY_ICON : "" );
		}
	}

	private ContractObject readObject( ResultSet rs )
		throws SQLException
	{
		ContractObject object = new ContractObject();
		object.setId( rs.getInt( "id" ) );
		object.setContractId( rs.getInt( "cid" ) );
		object.setTypeId( rs.getInt( "type_id" ) );
		object.setTitle( rs.getString( "title" ) );
		object.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
		object.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
		return object;
	}
}
