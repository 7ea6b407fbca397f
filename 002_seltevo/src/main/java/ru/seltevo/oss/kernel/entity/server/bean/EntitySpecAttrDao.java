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
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Spec attributes (table entity_spec_attr): the attributes entity specs are made of, each of one
 * EntitySpecAttr TYPE_.
 */
public class EntitySpecAttrDao
	extends AbstractManager<EntitySpecAttr>
	implements Directory<EntitySpecAttr>
{
	public EntitySpecAttrDao( Connection con )
	{
		super( con, 0, "entity_spec_attr" );
	}

	@Override
	public EntitySpecAttr get( String title )
		throws BGException
	{
		List<EntitySpecAttr> list = listByTitle( "WHERE title=?", title );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * All attributes by title.
	 */
	@Override
	public List<EntitySpecAttr> list()
		throws BGException
	{
		return listByTitle( "" );
	}

	/**
	 * The attributes of one type, by title.
	 */
	public List<EntitySpecAttr> listByType( int type )
		throws BGException
	{
		return listByTitle( "WHERE type=?", type );
	}

	@Override
	protected EntitySpecAttr getFromRS( ResultSet rs )
		throws SQLException
	{
		EntitySpecAttr result = new EntitySpecAttr();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setType( rs.getInt( "type" ) );
		result.setComment( rs.getString( "comment" ) );
		return result;
	}

	@Override
	protected void updateImpl( EntitySpecAttr b )
		throws SQLException
	{
		if( b.getId() <= 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (title, type, comment) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, b.getTitle() );
				ps.setInt( 2, b.getType() );
				ps.setString( 3, b.getComment() );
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
			try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET title=?, type=?, comment=? WHERE id=?" ) )
			{
				ps.setString( 1, b.getTitle() );
				ps.setInt( 2, b.getType() );
				ps.setString( 3, b.getComment() );
				ps.setInt( 4, b.getId() );
				ps.executeUpdate();
			}
		}
	}
}
