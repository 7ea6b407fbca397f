package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Values of list parameters of objects (table object_param_list_value).
 */
public class ListValueManager
	extends CommonManager
{
	private static final Logger log = Logger.getLogger( ListValueManager.class );

	public ListValueManager( Connection con )
	{
		super( con );
	}

	/**
	 * The values of the list parameter, by title.
	 */
	public List<ListValue> getValues( int paramId )
		throws BGException
	{
		List<ListValue> result = new ArrayList<ListValue>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, param_id, title FROM object_param_list_value WHERE param_id=? ORDER BY title" ) )
		{
			ps.setInt( 1, paramId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readValue( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * The value with this id, or null. Used while an object's title is made, where no checked
	 * exception may pass: a read error is logged and gives null.
	 */
	public ListValue getValue( int id )
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, param_id, title FROM object_param_list_value WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readValue( rs ) : null;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Adds the value when its id is 0 (the new id is set into it), otherwise renames it.
	 */
	public void updateValue( ListValue value )
		throws BGException
	{
		try
		{
			if( value.getId() <= 0 )
			{
				String query = "INSERT INTO object_param_list_value (param_id, title) VALUES (?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
				{
					ps.setInt( 1, value.getParamId() );
					ps.setString( 2, value.getTitle() );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						value.setId( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				try( PreparedStatement ps = con.prepareStatement( "UPDATE object_param_list_value SET title=? WHERE id=?" ) )
				{
					ps.setString( 1, value.getTitle() );
					ps.setInt( 2, value.getId() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteValue( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param_list_value WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private ListValue readValue( ResultSet rs )
		throws SQLException
	{
		ListValue value = new ListValue();
		value.setId( rs.getInt( 1 ) );
		value.setParamId( rs.getInt( 2 ) );
		value.setTitle( rs.getString( 3 ) );
		return value;
	}
}
