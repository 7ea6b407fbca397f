package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of object types and their order (table object_type_param, pos gives the order).
 */
public class TypeParamManager
	extends CommonManager
{
	public TypeParamManager( Connection con )
	{
		super( con );
	}

	/**
	 * Parameters of the type in their order.
	 */
	public List<TypeParam> getTypeParamList( int typeId )
		throws BGException
	{
		List<TypeParam> result = new ArrayList<TypeParam>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT type_id, param_id FROM object_type_param WHERE type_id=? ORDER BY pos, param_id" ) )
		{
			ps.setInt( 1, typeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				TypeParam typeParam = new TypeParam();
				typeParam.setTypeId( rs.getInt( 1 ) );
				typeParam.setParamId( rs.getInt( 2 ) );
				result.add( typeParam );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Puts the parameter last in the type's list; a parameter the type has already is left where
	 * it is.
	 */
	public void addTypeParam( TypeParam typeParam )
		throws BGException
	{
		String query = "INSERT IGNORE INTO object_type_param (type_id, param_id, pos)" +
			" SELECT ?, ?, IFNULL(MAX(pos), 0)+1 FROM object_type_param WHERE type_id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, typeParam.getTypeId() );
			ps.setInt( 2, typeParam.getParamId() );
			ps.setInt( 3, typeParam.getTypeId() );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteTypeParam( TypeParam typeParam )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type_param WHERE type_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, typeParam.getTypeId() );
			ps.setInt( 2, typeParam.getParamId() );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Swaps the parameter with the one before it.
	 */
	public void moveUp( TypeParam typeParam )
		throws BGException
	{
		move( typeParam, -1 );
	}

	/**
	 * Swaps the parameter with the one after it.
	 */
	public void moveDown( TypeParam typeParam )
		throws BGException
	{
		move( typeParam, 1 );
	}

	/**
	 * Moves the parameter by one place and writes the positions of the whole list anew (1, 2, ...),
	 * so equal positions left by older rows do not block the move. At either end nothing changes.
	 */
	private void move( TypeParam typeParam, int delta )
		throws BGException
	{
		List<TypeParam> list = getTypeParamList( typeParam.getTypeId() );
		int index = -1;
		for( int i = 0; i < list.size(); i++ )
		{
			if( list.get( i ).getParamId() == typeParam.getParamId() )
			{
				index = i;
				break;
			}
		}
		int other = index + delta;
		if( index < 0 || other < 0 || other >= list.size() )
		{
			return;
		}
		list.set( index, list.set( other, list.get( index ) ) );

		try( PreparedStatement ps = con.prepareStatement( "UPDATE object_type_param SET pos=? WHERE type_id=? AND param_id=?" ) )
		{
			for( int i = 0; i < list.size(); i++ )
			{
				ps.setInt( 1, i + 1 );
				ps.setInt( 2, typeParam.getTypeId() );
				ps.setInt( 3, list.get( i ).getParamId() );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
