package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import seltevo.billing.common.BGException;

/**
 * Base of the managers that keep one kind of record in one table with an id column.
 */
public abstract class AbstractManager<E extends Id>
{
	private static final Logger log = Logger.getLogger( AbstractManager.class );

	/**
	 * What an ORDER BY text may hold: column names, optionally with table prefix and ASC/DESC,
	 * separated by commas.
	 */
	protected static final Pattern orderByPattern = Pattern.compile(
		"\\s*[\\w.]+(\\s+(asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(asc|desc))?)*\\s*", Pattern.CASE_INSENSITIVE );

	protected Connection con;
	protected int mid;
	protected String tableName;

	public AbstractManager( Connection con, int mid, String tableName )
	{
		this.con = con;
		this.mid = mid;
		this.tableName = tableName;
	}

	/**
	 * Builds a record from the current row.
	 */
	protected abstract E getFromRS( ResultSet rs )
		throws SQLException, BGException;

	/**
	 * Inserts the record when its id is 0 or less, otherwise updates it.
	 */
	protected abstract void updateImpl( E b )
		throws SQLException, BGException;

	/**
	 * The record with this id, or null when there is none.
	 */
	public E get( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			E result = null;
			if( rs.next() )
			{
				result = getFromRS( rs );
			}
			return result;
		}
		catch( SQLException e )
		{
			processException( e );
			return null;
		}
	}

	/**
	 * The records that pass the condition (a WHERE clause whose ? are bound to params, or empty), by title.
	 */
	protected List<E> listByTitle( String where, Object... params )
		throws BGException
	{
		List<E> result = new ArrayList<E>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " " + where + " ORDER BY title, id" ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		catch( SQLException e )
		{
			processException( e );
		}
		return result;
	}

	public void update( E b )
		throws BGException
	{
		try
		{
			updateImpl( b );
		}
		catch( SQLException e )
		{
			processException( e );
		}
	}

	/**
	 * Deletes the record and returns the number of deleted rows.
	 */
	public int delete( int id )
		throws BGException
	{
		return deleteImpl( id );
	}

	protected int deleteImpl( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			return ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Logs a database error and passes it on as BGException.
	 */
	protected void processException( SQLException e )
		throws BGException
	{
		log.error( e.getMessage(), e );
		throw new BGException( e );
	}
}
