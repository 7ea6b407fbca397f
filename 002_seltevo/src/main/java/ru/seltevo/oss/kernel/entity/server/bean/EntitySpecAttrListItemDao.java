package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.AbstractManager;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

/**
 * Items of one list attribute (table entity_spec_attr_list); the directory's module id is the
 * spec attribute's id.
 */
public class EntitySpecAttrListItemDao
	extends AbstractManager<EntitySpecAttrListItem>
	implements Directory<EntitySpecAttrListItem>
{
	public EntitySpecAttrListItemDao( Connection con, int entitySpecAttrId )
	{
		super( con, entitySpecAttrId, "entity_spec_attr_list" );
	}

	@Override
	public EntitySpecAttrListItem get( int id )
		throws BGException
	{
		List<EntitySpecAttrListItem> list = listByTitle( "WHERE entitySpecAttrId=? AND id=?", mid, id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	@Override
	public EntitySpecAttrListItem get( String title )
		throws BGException
	{
		List<EntitySpecAttrListItem> list = listByTitle( "WHERE entitySpecAttrId=? AND title=?", mid, title );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * The attribute's items by title.
	 */
	@Override
	public List<EntitySpecAttrListItem> list()
		throws BGException
	{
		return listByTitle( "WHERE entitySpecAttrId=?", mid );
	}

	@Override
	protected EntitySpecAttrListItem getFromRS( ResultSet rs )
		throws SQLException
	{
		EntitySpecAttrListItem result = new EntitySpecAttrListItem();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		return result;
	}

	@Override
	protected void updateImpl( EntitySpecAttrListItem b )
		throws SQLException
	{
		if( b.getId() <= 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (entitySpecAttrId, title) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, mid );
				ps.setString( 2, b.getTitle() );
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
			try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET title=? WHERE id=? AND entitySpecAttrId=?" ) )
			{
				ps.setString( 1, b.getTitle() );
				ps.setInt( 2, b.getId() );
				ps.setInt( 3, mid );
				ps.executeUpdate();
			}
		}
	}

	@Override
	protected int deleteImpl( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=? AND entitySpecAttrId=?" ) )
		{
			ps.setInt( 1, id );
			ps.setInt( 2, mid );
			return ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
