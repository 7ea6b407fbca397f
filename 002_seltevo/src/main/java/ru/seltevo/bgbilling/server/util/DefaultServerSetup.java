package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import seltevo.billing.common.TimeUtils;

/**
 * Server settings with the database connections they name. The main base is given by the keys
 * db.url, db.user, db.pswd and db.pool.size; a replica base "id" by db.slave.id.url (.user,
 * .pswd, .pool.size) and a trash base by db.trash.id.url and so on. Without a replica, replica
 * connections come from the main base.
 * <p>
 * Pools are made on first use and shared by every settings object of the process that names the
 * same URL and user.
 */
public class DefaultServerSetup
	extends ModuleSetup
{
	private static final Logger log = Logger.getLogger( DefaultServerSetup.class );

	private static final String MAIN = "db.";
	private static final String SLAVE = "db.slave.";
	private static final String TRASH = "db.trash.";

	/** Pools by "url|user". */
	private static final Map<String, HikariDataSource> pools = new LinkedHashMap<String, HikariDataSource>();

	/** Connections handed out and where they were taken, for getPoolStackTrace. */
	private static final Map<Connection, Borrow> borrowed = Collections.synchronizedMap( new WeakHashMap<Connection, Borrow>() );

	private static final Object createTableLock = new Object();

	public DefaultServerSetup( String name )
	{
		super( name );
	}

	/**
	 * A connection of the main base, or null when the base can't be reached (the error is logged).
	 * Callers give it back with close().
	 */
	public Connection getDBConnectionFromPool()
	{
		return getConnection( MAIN );
	}

	/**
	 * A connection of the first replica base, or of the main base when there is no replica or the
	 * replica can't be reached.
	 */
	public Connection getDBSlaveConnectionFromPool()
	{
		List<String> ids = getSlaveBaseId();
		if( !ids.isEmpty() )
		{
			Connection con = getConnection( SLAVE + ids.get( 0 ) + "." );
			if( con != null )
			{
				return con;
			}
			log.warn( "Replica base " + ids.get( 0 ) + " is not available, the main base is used" );
		}
		return getDBConnectionFromPool();
	}

	/**
	 * A connection of the base holding the periodic table tableName: the cluster database that
	 * the cluster database editor places the table's name prefix in for today (tables cluster_table
	 * and cluster_db; the longest prefix wins), else the main base.
	 */
	public Connection getDBTrashOrMasterConnectionFromPool( String tableName )
	{
		Connection con = getClusterConnection( tableName );
		return con != null ? con : getDBConnectionFromPool();
	}

	/**
	 * As getDBTrashOrMasterConnectionFromPool, for reading: the cluster database, else the replica (or main) base.
	 */
	public Connection getDBTrashOrSlaveConnectionFromPool( String tableName )
	{
		Connection con = getClusterConnection( tableName );
		return con != null ? con : getDBSlaveConnectionFromPool();
	}

	private Connection getClusterConnection( String tableName )
	{
		String url = null, user = null, pswd = null;
		int id = 0;
		Connection con = getDBConnectionFromPool();
		if( con == null )
		{
			return null;
		}
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT db.id, db.url, db.user, db.pswd FROM cluster_table AS t"
				+ " INNER JOIN cluster_db AS db ON db.id=t.db_id WHERE t.prefix<>'' AND LEFT(?, LENGTH(t.prefix))=t.prefix"
				+ " AND (t.date1 IS NULL OR t.date1<=CURDATE()) AND (t.date2 IS NULL OR t.date2>=CURDATE())"
				+ " ORDER BY LENGTH(t.prefix) DESC LIMIT 1" );
			ps.setString( 1, tableName );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				id = rs.getInt( 1 );
				url = rs.getString( 2 );
				user = rs.getString( 3 );
				pswd = rs.getString( 4 );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			log.error( "Can't read the cluster databases: " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		if( url == null )
		{
			return null;
		}
		try
		{
			return borrow( getDataSource( "cluster." + id, url, user, pswd, getInt( MAIN + "pool.size", 10 ) ) );
		}
		catch( SQLException e )
		{
			log.error( "Can't connect to the cluster database " + id + " (" + url + "), the main base is used: " + e.getMessage(), e );
			return null;
		}
	}

	public Connection getSlaveConnectionFromPool( String id )
	{
		if( !getSlaveBaseId().contains( id ) )
		{
			throw new IllegalArgumentException( "Unknown replica base: " + id );
		}
		return getConnection( SLAVE + id + "." );
	}

	public Connection getTrashConnectionFromPool( String id )
	{
		if( !getTrashBaseId().contains( id ) )
		{
			throw new IllegalArgumentException( "Unknown trash base: " + id );
		}
		return getConnection( TRASH + id + "." );
	}

	/**
	 * Ids of the replica bases named in the settings.
	 */
	public List<String> getSlaveBaseId()
	{
		return getBaseIds( SLAVE );
	}

	/**
	 * Ids of the trash bases named in the settings.
	 */
	public List<String> getTrashBaseId()
	{
		return getBaseIds( TRASH );
	}

	/**
	 * A connection of the main base outside the pool, or null when it can't be opened. The caller
	 * closes it.
	 */
	public Connection getDBConnection()
	{
		try
		{
			return DriverManager.getConnection( getUrl( MAIN ), get( MAIN + "user", "" ), get( MAIN + "pswd", "" ) );
		}
		catch( SQLException e )
		{
			log.error( "Can't connect to the database: " + e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Creates the periodic table tableName with createQuery unless it already exists.
	 */
	public void checkAndCreatePeriodicTableName( Connection con, String tableName, String createQuery )
		throws SQLException
	{
		synchronized( createTableLock )
		{
			if( !ServerUtils.tableExists( con, tableName ) )
			{
				Statement st = con.createStatement();
				try
				{
					st.executeUpdate( createQuery );
				}
				finally
				{
					st.close();
				}
				log.info( "Table created: " + tableName );
			}
		}
	}

	/**
	 * One line per pool: connections in use, idle, total, threads waiting and the maximum.
	 */
	public String getPoolStatus()
	{
		StringBuilder result = new StringBuilder();
		synchronized( pools )
		{
			for( HikariDataSource ds : pools.values() )
			{
				HikariPoolMXBean pool = ds.getHikariPoolMXBean();
				if( result.length() > 0 )
				{
					result.append( "\n" );
				}
				result.append( "DB pool " ).append( ds.getPoolName() ).append( ": " );
				if( pool == null )
				{
					result.append( "not started" );
				}
				else
				{
					result.append( "active " ).append( pool.getActiveConnections() )
						.append( ", idle " ).append( pool.getIdleConnections() )
						.append( ", total " ).append( pool.getTotalConnections() )
						.append( ", waiting " ).append( pool.getThreadsAwaitingConnection() )
						.append( ", max " ).append( ds.getMaximumPoolSize() );
				}
			}
		}
		if( result.length() == 0 )
		{
			result.append( "DB pool: no connections opened" );
		}
		return result.toString();
	}

	/**
	 * For each pooled connection still in use: when and by which thread it was taken, and the stack
	 * of that call.
	 */
	public String getPoolStackTrace()
	{
		StringBuilder result = new StringBuilder();
		int count = 0;
		synchronized( borrowed )
		{
			Iterator<Map.Entry<Connection, Borrow>> it = borrowed.entrySet().iterator();
			while( it.hasNext() )
			{
				Map.Entry<Connection, Borrow> entry = it.next();
				boolean closed;
				try
				{
					closed = entry.getKey().isClosed();
				}
				catch( SQLException e )
				{
					closed = true;
				}
				if( closed )
				{
					it.remove();
					continue;
				}

				count++;
				Borrow borrow = entry.getValue();
				result.append( "\n--- " ).append( TimeUtils.format( borrow.time, "dd.MM.yyyy HH:mm:ss" ) )
					.append( " thread " ).append( borrow.thread ).append( "\n" );
				for( StackTraceElement element : borrow.stack )
				{
					// the frames of this class itself tell nothing
					if( !element.getClassName().startsWith( DefaultServerSetup.class.getName() ) )
					{
						result.append( "\tat " ).append( element ).append( "\n" );
					}
				}
			}
		}
		return "Connections in use: " + count + result;
	}

	private Connection getConnection( String prefix )
	{
		try
		{
			return borrow( getDataSource( prefix ) );
		}
		catch( SQLException e )
		{
			log.error( "Can't get a database connection (" + prefix + "url): " + e.getMessage(), e );
			return null;
		}
	}

	/** A connection of the pool, noted with where it was taken. */
	private static Connection borrow( HikariDataSource ds )
		throws SQLException
	{
		Connection con = ds.getConnection();
		borrowed.put( con, new Borrow() );
		return con;
	}

	private HikariDataSource getDataSource( String prefix )
		throws SQLException
	{
		return getDataSource( prefix.substring( 0, prefix.length() - 1 ), getUrl( prefix ), get( prefix + "user", "" ), get( prefix + "pswd", "" ),
			getInt( prefix + "pool.size", 10 ) );
	}

	private HikariDataSource getDataSource( String name, String url, String user, String pswd, int size )
		throws SQLException
	{
		String key = url + "|" + user;

		synchronized( pools )
		{
			HikariDataSource ds = pools.get( key );
			if( ds == null )
			{
				HikariConfig config = new HikariConfig();
				config.setPoolName( name );
				config.setJdbcUrl( url );
				config.setUsername( user );
				config.setPassword( pswd );
				config.setMaximumPoolSize( size );
				try
				{
					ds = new HikariDataSource( config );
				}
				catch( RuntimeException e )
				{
					// the pool checks the base when it starts; a later call tries again
					throw new SQLException( e.getMessage(), e );
				}
				pools.put( key, ds );
			}
			return ds;
		}
	}

	private String getUrl( String prefix )
		throws SQLException
	{
		String url = get( prefix + "url", null );
		if( url == null || url.trim().length() == 0 )
		{
			throw new SQLException( "Database URL is not set: " + prefix + "url" );
		}
		return url.trim();
	}

	private List<String> getBaseIds( String prefix )
	{
		List<String> result = new ArrayList<String>();
		for( String key : getHashValuesWithPrefix( prefix ).keySet() )
		{
			if( key.endsWith( ".url" ) )
			{
				result.add( key.substring( 0, key.length() - ".url".length() ) );
			}
		}
		return result;
	}

	private static class Borrow
	{
		private final Date time = new Date();
		private final String thread = Thread.currentThread().getName();
		private final StackTraceElement[] stack = new Throwable().getStackTrace();
	}
}
