package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Parameters of contract objects (table object_param).
 */
public class ParamManager
	extends CommonManager
{
	private static final String SELECT_PARAM = "SELECT id, title, type, comment, history FROM object_param";

	/** Tables that hold values of objects' parameters, keyed by (object_id, param_id). */
	static final String[] VALUE_TABLES =
	{
		"object_param_value_text",
		"object_param_value_list",
		"object_param_value_date",
		"object_param_value_address"
	};

	public ParamManager( Connection con )
	{
		super( con );
	}

	/**
	 * All parameters by title.
	 */
	public List<ObjectParam> getParamList()
		throws BGException
	{
		return readParams( SELECT_PARAM + " ORDER BY title", null );
	}

	/**
	 * Parameters of one type (ObjectParam.TYPE_*) by title.
	 */
	public List<ObjectParam> getParamList( int typeId )
		throws BGException
	{
		return readParams( SELECT_PARAM + " WHERE type=? ORDER BY title", typeId );
	}

	/**
	 * All parameters by id.
	 */
	public Map<Integer, ObjectParam> getParamMap()
		throws BGException
	{
		Map<Integer, ObjectParam> result = new LinkedHashMap<Integer, ObjectParam>();
		for( ObjectParam param : getParamList() )
		{
			result.put( param.getId(), param );
		}
		return result;
	}

	/**
	 * The parameter with this id, or null.
	 */
	public ObjectParam getParam( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_PARAM + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readParam( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Adds the parameter when its id is 0 (the new id is set into it), otherwise updates it.
	 */
	public void updateParam( ObjectParam param )
		throws BGException
	{
		try
		{
			if( param.getId() <= 0 )
			{
				String query = "INSERT INTO object_param (title, type, comment, history) VALUES (?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
				{
					setParamFields( ps, param );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						param.setId( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE object_param SET title=?, type=?, comment=?, history=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setParamFields( ps, param );
					ps.setInt( 5, param.getId() );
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
	 * Deletes the parameter with its bindings to object types, its list values and the values the
	 * objects hold for it.
	 */
	public void deleteParam( int id )
		throws BGException
	{
		List<String> queries = new ArrayList<String>();
		for( String table : VALUE_TABLES )
		{
			queries.add( "DELETE FROM " + table + " WHERE param_id=?" );
		}
		queries.add( "DELETE FROM object_param_value_log WHERE param_id=?" );
		queries.add( "DELETE FROM object_param_list_value WHERE param_id=?" );
		queries.add( "DELETE FROM object_type_param WHERE param_id=?" );
		queries.add( "DELETE FROM object_param WHERE id=?" );
		try
		{
			for( String query : queries )
			{
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setInt( 1, id );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private List<ObjectParam> readParams( String query, Integer typeId )
		throws BGException
	{
		List<ObjectParam> result = new ArrayList<ObjectParam>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( typeId != null )
			{
				ps.setInt( 1, typeId );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readParam( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	private void setParamFields( PreparedStatement ps, ObjectParam param )
		throws SQLException
	{
		ps.setString( 1, param.getTitle() );
		ps.setInt( 2, param.getTypeId() );
		ps.setString( 3, Utils.maskNull( param.getComment() ) );
		ps.setBoolean( 4, param.isHistory() );
	}

	private ObjectParam readParam( ResultSet rs )
		throws SQLException
	{
		ObjectParam param = new ObjectParam();
		param.setId( rs.getInt( "id" ) );
		param.setTitle( rs.getString( "title" ) );
		param.setTypeId( rs.getInt( "type" ) );
		param.setComment( Utils.maskNull( rs.getString( "comment" ) ) );
		param.setHistory( rs.getBoolean( "history" ) );
		return param;
	}
}
