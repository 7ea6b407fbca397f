package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.AbstractManager;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Entity specs (table entity_spec) with their attributes in order (entity_spec_attr_link: pos
 * counts from 0).
 */
public class EntitySpecDao
	extends AbstractManager<EntitySpec>
	implements Directory<EntitySpec>
{
	public EntitySpecDao( Connection con )
	{
		super( con, 0, "entity_spec" );
	}

	@Override
	public EntitySpec get( String title )
		throws BGException
	{
		List<EntitySpec> list = listByTitle( "WHERE title=?", title );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * All specs by title, each with its attributes.
	 */
	@Override
	public List<EntitySpec> list()
		throws BGException
	{
		return listByTitle( "" );
	}

	@Override
	protected EntitySpec getFromRS( ResultSet rs )
		throws SQLException
	{
		EntitySpec result = new EntitySpec();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setComment( rs.getString( "comment" ) );
		result.setAttributeList( getAttributeList( result.getId() ) );
		return result;
	}

	private List<EntitySpecAttr> getAttributeList( int entitySpecId )
		throws SQLException
	{
		List<EntitySpecAttr> result = new ArrayList<EntitySpecAttr>();
		String query = "SELECT a.id, a.title, a.type, a.comment FROM entity_spec_attr_link AS l"
			+ " INNER JOIN entity_spec_attr AS a ON a.id=l.entitySpecAttrId WHERE l.entitySpecId=? ORDER BY l.pos";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, entitySpecId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				EntitySpecAttr attr = new EntitySpecAttr();
				attr.setId( rs.getInt( 1 ) );
				attr.setTitle( rs.getString( 2 ) );
				attr.setType( rs.getInt( 3 ) );
				attr.setComment( rs.getString( 4 ) );
				result.add( attr );
			}
		}
		return result;
	}

	/**
	 * Stores the spec (id 0 or less - a new one, which gets its id) and replaces its attribute
	 * links by its attribute list, in list order.
	 */
	@Override
	protected void updateImpl( EntitySpec b )
		throws SQLException
	{
		if( b.getId() <= 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (title, comment) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, b.getTitle() );
				ps.setString( 2, b.getComment() );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					b.setId( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?" ) )
			{
				ps.setString( 1, b.getTitle() );
				ps.setString( 2, b.getComment() );
				ps.setInt( 3, b.getId() );
				ps.executeUpdate();
			}
		}

		deleteLinks( b.getId() );
		if( b.getAttributeList() != null )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO entity_spec_attr_link (entitySpecId, entitySpecAttrId, pos) VALUES (?, ?, ?)" ) )
			{
				int pos = 0;
				for( EntitySpecAttr attr : b.getAttributeList() )
				{
					ps.setInt( 1, b.getId() );
					ps.setInt( 2, attr.getId() );
					ps.setInt( 3, pos++ );
					ps.executeUpdate();
				}
			}
		}
	}

	@Override
	protected int deleteImpl( int id )
		throws BGException
	{
		try
		{
			deleteLinks( id );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return super.deleteImpl( id );
	}

	private void deleteLinks( int entitySpecId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM entity_spec_attr_link WHERE entitySpecId=?" ) )
		{
			ps.setInt( 1, entitySpecId );
			ps.executeUpdate();
		}
	}
}
