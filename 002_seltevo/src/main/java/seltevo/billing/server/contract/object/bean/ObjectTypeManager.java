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
 * Object types (table object_type). The modules of a type are kept as a comma list in mids.
 */
public class ObjectTypeManager
	extends CommonManager
{
	private static final String SELECT_TYPE = "SELECT id, title, name_macros, mids, comment, hidden FROM object_type";

	public ObjectTypeManager( Connection con )
	{
		super( con );
	}

	/**
	 * The type with this id, or null.
	 */
	public ObjectType getType( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_TYPE + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readType( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Types by title; onlyVisible leaves the hidden ones out.
	 */
	public List<ObjectType> getTypeList( boolean onlyVisible )
		throws BGException
	{
		List<ObjectType> result = new ArrayList<ObjectType>();
		String query = SELECT_TYPE + (onlyVisible ? " WHERE hidden=0" : "") + " ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readType( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * All types by id.
	 */
	public Map<Integer, ObjectType> getTypeMap()
		throws BGException
	{
		Map<Integer, ObjectType> result = new LinkedHashMap<Integer, ObjectType>();
		for( ObjectType type : getTypeList( false ) )
		{
			result.put( type.getId(), type );
		}
		return result;
	}

	/**
	 * Adds the type when its id is 0 (the new id is set into it), otherwise updates it.
	 */
	public void updateType( ObjectType type )
		throws BGException
	{
		try
		{
			if( type.getId() <= 0 )
			{
				String query = "INSERT INTO object_type (title, name_macros, mids, comment, hidden) VALUES (?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
				{
					setTypeFields( ps, type );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						type.setId( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE object_type SET title=?, name_macros=?, mids=?, comment=?, hidden=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setTypeFields( ps, type );
					ps.setInt( 6, type.getId() );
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
	 * Deletes the type and its list of parameters. Objects of the type stay.
	 */
	public void deleteType( int id )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type_param WHERE type_id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private void setTypeFields( PreparedStatement ps, ObjectType type )
		throws SQLException
	{
		ps.setString( 1, type.getTitle() );
		ps.setString( 2, Utils.maskNull( type.getNameMakros() ) );
		ps.setString( 3, Utils.listToString( type.getModuleList() ) );
		ps.setString( 4, Utils.maskNull( type.getComment() ) );
		ps.setBoolean( 5, type.isHidden() );
	}

	private ObjectType readType( ResultSet rs )
		throws SQLException
	{
		ObjectType type = new ObjectType();
		type.setId( rs.getInt( "id" ) );
		type.setTitle( rs.getString( "title" ) );
		type.setNameMakros( Utils.maskNull( rs.getString( "name_macros" ) ) );
		type.setModuleList( Utils.stringToIntegerList( rs.getString( "mids" ) ) );
		type.setComment( Utils.maskNull( rs.getString( "comment" ) ) );
		type.setHidden( rs.getBoolean( "hidden" ) );
		return type;
	}
}
