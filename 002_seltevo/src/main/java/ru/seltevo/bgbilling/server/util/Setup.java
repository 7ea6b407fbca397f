package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.Config;

/**
 * The server's settings: the settings file (e.g. "data.data" is data/data.properties) with the
 * database pool it names, overlaid by the kernel's active config (module_config, mid 0) which
 * the client edits. Values put with set() stay over both. Also gives the settings of module
 * instances, the typed configs built from them and the closed-period dates.
 */
public class Setup
	extends DefaultServerSetup
{
	private static final Logger log = Logger.getLogger( Setup.class );

	private static volatile Setup setup;

	/** Settings read from the file. */
	private final Map<String, String> fileData;

	/** Settings put with set(). */
	private final Map<String, String> runtimeData = new LinkedHashMap<String, String>();

	private final Map<Integer, ModuleSetup> moduleSetups = new ConcurrentHashMap<Integer, ModuleSetup>();

	/** Configs by "mid:class name". */
	private final Map<String, Config> configs = new ConcurrentHashMap<String, Config>();

	public Setup( String name )
	{
		super( name );
		fileData = new LinkedHashMap<String, String>( data );

		Connection con = getDBConnectionFromPool();
		if( con != null )
		{
			try
			{
				reloadConfig( con, 0 );
			}
			catch( SQLException e )
			{
				log.error( "Can't read the kernel config: " + e.getMessage(), e );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
	}

	public static Setup getSetup()
	{
		return setup;
	}

	public static void setSetup( Setup value )
	{
		setup = value;
	}

	@Override
	public String get( String key, String defaultValue )
	{
		synchronized( data )
		{
			return super.get( key, defaultValue );
		}
	}

	@Override
	public Set<String> keySet()
	{
		synchronized( data )
		{
			return new LinkedHashSet<String>( data.keySet() );
		}
	}

	@Override
	public void set( String key, String value )
	{
		synchronized( data )
		{
			runtimeData.put( key, value );
			super.set( key, value );
		}
	}

	/**
	 * Reads again the active config of module instance mid (0 is the kernel, i.e. these settings)
	 * and drops the configs built from the old one.
	 */
	public void reloadConfig( Connection con, int mid )
		throws SQLException
	{
		if( mid == 0 )
		{
			Preferences kernel = new Preferences( loadConfig( con, 0 ), "\n" );
			synchronized( data )
			{
				data.clear();
				data.putAll( fileData );
				for( String key : kernel.keySet() )
				{
					data.put( key, kernel.get( key, "" ) );
				}
				data.putAll( runtimeData );
			}
		}
		else
		{
			moduleSetups.put( mid, new ModuleSetup( con, mid ) );
		}

		String prefix = mid + ":";
		configs.keySet().removeIf( key -> key.startsWith( prefix ) );
	}

	/**
	 * Settings of module instance mid; for 0, the kernel's, which are these.
	 */
	public ModuleSetup getModuleSetup( int mid )
	{
		if( mid == 0 )
		{
			return this;
		}

		ModuleSetup result = moduleSetups.get( mid );
		if( result == null )
		{
			Connection con = getDBConnectionFromPool();
			try
			{
				if( con == null )
				{
					throw new SQLException( "no database connection" );
				}
				result = new ModuleSetup( con, mid );
				moduleSetups.put( mid, result );
			}
			catch( SQLException e )
			{
				// not kept, so the next call reads it again
				log.error( "Can't read the config of module " + mid + ": " + e.getMessage(), e );
				result = new ModuleSetup( null, "\n" );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		return result;
	}

	/**
	 * The config of class type for module instance mid, built once from its settings by the
	 * constructor (int mid, ModuleSetup moduleSetup, Setup serverSetup) and kept until the module's
	 * config is reloaded.
	 */
	public <C extends Config> C getConfig( int mid, Class<C> type )
	{
		String key = mid + ":" + type.getName();
		Config config = configs.get( key );
		if( config == null )
		{
			try
			{
				Constructor<C> constructor = type.getDeclaredConstructor( int.class, ModuleSetup.class, Setup.class );
				constructor.setAccessible( true );
				config = constructor.newInstance( mid, getModuleSetup( mid ), this );
			}
			catch( InvocationTargetException e )
			{
				throw new IllegalStateException( "Error creating config " + type.getName() + ": " + e.getCause(), e.getCause() );
			}
			catch( ReflectiveOperationException e )
			{
				throw new IllegalStateException( "Can't create config " + type.getName(), e );
			}
			configs.put( key, config );
		}
		return type.cast( config );
	}

	/**
	 * Last day of the closed period of type typeId (1 is the main one, more types are listed in
	 * closed.date.types), or null when that period is not closed.
	 */
	public Date getClosePeriodDate( int typeId )
	{
		Date result = null;
		Connection con = getDBConnectionFromPool();
		if( con == null )
		{
			return null;
		}
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT dt FROM closed_period WHERE type_id=?" );
			ps.setInt( 1, typeId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getDate( 1 ) != null )
			{
				result = new Date( rs.getDate( 1 ).getTime() );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			log.error( "Can't read the closed period date: " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		return result;
	}

	/**
	 * Sets the last day of the closed period of type typeId; null opens the period again.
	 */
	public void setClosePeriodDate( int typeId, Date date )
		throws SQLException
	{
		Connection con = getDBConnectionFromPool();
		if( con == null )
		{
			throw new SQLException( "No database connection" );
		}
		try
		{
			PreparedStatement ps;
			if( date == null )
			{
				ps = con.prepareStatement( "DELETE FROM closed_period WHERE type_id=?" );
				ps.setInt( 1, typeId );
			}
			else
			{
				ps = con.prepareStatement( "INSERT INTO closed_period (type_id, dt) VALUES (?, ?) ON DUPLICATE KEY UPDATE dt=?" );
				ps.setInt( 1, typeId );
				ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
				ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
			}
			ps.executeUpdate();
			ps.close();
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Whether the closed-period check applies to key (an action name): closed.date.check.key,
	 * 1 by default, taken from the settings of module mid first when mid > 0.
	 */
	public boolean isDateCheckingEnabled( String key, int mid )
	{
		String name = "closed.date.check." + key;
		if( mid > 0 )
		{
			String value = getModuleSetup( mid ).get( name, null );
			if( value != null )
			{
				return Utils.parseInt( value, 1 ) > 0;
			}
		}
		return getInt( name, 1 ) > 0;
	}

	/**
	 * True when changing oldDate to newDate leaves the main closed period alone: neither date lies
	 * in it, or the date is not changed. A null date (a new record, an open end, a deletion) is
	 * outside any period.
	 */
	public boolean checkDatesByClosedDate( Date oldDate, Date newDate )
	{
		return checkDates( 1, oldDate, newDate );
	}

	/**
	 * As checkDatesByClosedDate(Date, Date), against the closed period whose type is set for key
	 * (an action name) by closed.date.type.key, 1 by default.
	 */
	public boolean checkDatesByClosedDate( String key, Date oldDate, Date newDate )
	{
		int typeId = Utils.notBlankString( key ) ? getInt( "closed.date.type." + key, 1 ) : 1;
		return checkDates( typeId, oldDate, newDate );
	}

	private boolean checkDates( int typeId, Date oldDate, Date newDate )
	{
		if( oldDate != null && newDate != null && TimeUtils.dateBeforeOrEq( oldDate, newDate )
			&& TimeUtils.dateBeforeOrEq( newDate, oldDate ) )
		{
			return true;
		}

		Date closed = getClosePeriodDate( typeId );
		if( closed == null )
		{
			return true;
		}
		return ( oldDate == null || TimeUtils.dateBefore( closed, oldDate ) )
			&& ( newDate == null || TimeUtils.dateBefore( closed, newDate ) );
	}

	/**
	 * Value of a setting naming a folder or a base URL, ending with '/'.
	 */
	public String getFolderPathParam( String key, String defaultValue )
	{
		String result = get( key, defaultValue );
		if( result != null && !result.endsWith( "/" ) )
		{
			result = result + "/";
		}
		return result;
	}

	/**
	 * Folder for temporary files (temp.dir, the system's temporary folder by default); made if
	 * missing.
	 */
	public String getTempDirPath()
	{
		File dir = new File( get( "temp.dir", System.getProperty( "java.io.tmpdir" ) ) );
		if( !dir.isDirectory() && !dir.mkdirs() )
		{
			log.error( "Can't create the temporary folder " + dir.getAbsolutePath() );
		}
		return dir.getAbsolutePath();
	}
}
