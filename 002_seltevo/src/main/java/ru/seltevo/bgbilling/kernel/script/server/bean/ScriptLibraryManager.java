package ru.seltevo.bgbilling.kernel.script.server.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Библиотеки скриптов (таблица script_library).
 */
public class ScriptLibraryManager
{
	private final Connection con;

	public ScriptLibraryManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The library whose id (or name) is value, null when there is none.
	 */
	public ScriptLibrary get( String column, Object value )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title, script, user_id, change_time FROM script_library WHERE " + column + "=?" ) )
		{
			ps.setObject( 1, value );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			ScriptLibrary library = new ScriptLibrary();
			library.setId( rs.getInt( 1 ) );
			library.setName( rs.getString( 2 ) );
			library.setTitle( rs.getString( 3 ) );
			library.setScript( rs.getString( 4 ) );
			library.setUserId( rs.getInt( 5 ) );
			library.setTimeRevision( rs.getTimestamp( 6 ) );
			return library;
		}
	}

	/**
	 * Stores the library (a new one when its id is below 1) and reads back its id and change time.
	 */
	public void update( ScriptLibrary library )
		throws SQLException
	{
		boolean isNew = library.getId() < 1;
		try( PreparedStatement ps = con.prepareStatement( isNew ? "INSERT INTO script_library (title, script, user_id, name) VALUES (?, ?, ?, ?)"
			: "UPDATE script_library SET title=?, script=?, user_id=? WHERE id=?", Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, library.getTitle() );
			ps.setString( 2, library.getScript() );
			ps.setInt( 3, library.getUserId() );
			if( isNew )
			{
				ps.setString( 4, library.getName() );
			}
			else
			{
				ps.setInt( 4, library.getId() );
			}
			ps.executeUpdate();
			if( isNew )
			{
				library.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		library.setTimeRevision( get( "id", library.getId() ).getTimeRevision() );
	}

	public void delete( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM script_library WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * The text of the library of this name, for include( name ) in scripts (see ScriptInstance).
	 */
	public static String getText( String name )
		throws SQLException, BGException
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			ScriptLibrary library = new ScriptLibraryManager( con ).get( "name", name );
			if( library == null )
			{
				throw new BGException( "Нет библиотеки скриптов " + name );
			}
			return library.getScript();
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
