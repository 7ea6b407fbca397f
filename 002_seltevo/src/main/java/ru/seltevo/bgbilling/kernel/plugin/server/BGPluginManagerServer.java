package ru.seltevo.bgbilling.kernel.plugin.server;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.common.XMLUtils;

/**
 * Plugins of the server: the enabled installed_modules rows of type 'plugin', each described by
 * the class-path resource "/<pack_server as path>/module.xml" (as BGModuleManager reads modules),
 * with its texts in the optional bundle "<pack_server>.plugin".
 */
public class BGPluginManagerServer
	extends BGPluginManagerBase
{
	private static final Logger log = Logger.getLogger( BGPluginManagerServer.class );

	private static final BGPluginManagerServer manager = new BGPluginManagerServer();

	/**
	 * Active plugins by id; replaced as a whole by init.
	 */
	private volatile Map<String, BGPluginServer> plugins = Collections.emptyMap();

	public static BGPluginManagerServer getManager_2()
	{
		return manager;
	}

	public static BGPluginManagerServer getManager()
	{
		return manager;
	}

	/**
	 * Reads the enabled plugins again. A plugin already loaded (same UID and package) is kept with
	 * its point instances; the others are loaded, and disabled ones drop out. Errors are logged,
	 * a plugin that fails to load is left out.
	 */
	public synchronized void init( Connection con )
	{
		Map<Integer, BGPluginServer> loaded = new HashMap<Integer, BGPluginServer>();
		for( BGPluginServer plugin : plugins.values() )
		{
			loaded.put( plugin.getPluginUID(), plugin );
		}

		Map<String, BGPluginServer> map = new LinkedHashMap<String, BGPluginServer>();

		String query = "SELECT id, pack_server FROM installed_modules WHERE type=? AND enabled=? ORDER BY name";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, "plugin" );
			ps.setBoolean( 2, true );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int uid = rs.getInt( 1 );
				String packServer = rs.getString( 2 );

				BGPluginServer plugin = loaded.get( uid );
				if( plugin == null || !plugin.getPackServer().equals( packServer ) )
				{
					plugin = loadPlugin( uid, packServer );
				}
				if( plugin != null )
				{
					map.put( plugin.getId(), plugin );
				}
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return;
		}

		synchronized( casheInvokeablePoints )
		{
			plugins = Collections.unmodifiableMap( map );
			casheInvokeablePoints.clear();
		}

		for( BGPluginServer plugin : map.values() )
		{
			log.info( "Plugin " + plugin.getId() + " (" + plugin.getName() + ") v." + plugin.getVersion() + ", uid=" + plugin.getPluginUID() );
		}
	}

	private BGPluginServer loadPlugin( int uid, String packServer )
	{
		String resource = "/" + String.valueOf( packServer ).replace( '.', '/' ) + "/module.xml";
		try( InputStream in = BGPluginManagerServer.class.getResourceAsStream( resource ) )
		{
			if( in == null )
			{
				log.error( "Plugin uid=" + uid + ": " + resource + " not found" );
				return null;
			}

			BGPluginServer plugin = new BGPluginServer( uid, packServer );
			plugin.setDocument( XMLUtils.parseDocument( in ) );
			try
			{
				plugin.setResourceBundle( ResourceBundle.getBundle( packServer + ".plugin" ) );
			}
			catch( MissingResourceException e )
			{
				log.debug( "Plugin " + plugin.getId() + " has no resource bundle" );
			}
			return plugin;
		}
		catch( Exception e )
		{
			log.error( "Plugin uid=" + uid + " load error: " + e.getMessage(), e );
			return null;
		}
	}

	@Override
	public <T> Collection<BGPluginServer> getPluginsForInvokeablePoints( Class<T> point )
	{
		return plugins.values();
	}

	/**
	 * The active plugin with this id, or null.
	 */
	@Override
	public BGPluginServer getPlugin( String id )
	{
		return plugins.get( id );
	}

	@Override
	public Map<String, BGPluginServer> getPluginsMap()
	{
		return plugins;
	}

	/**
	 * The active plugin whose installed_modules id is uid, or null.
	 */
	public BGPluginServer getPluginByUID( int uid )
	{
		for( BGPluginServer plugin : plugins.values() )
		{
			if( plugin.getPluginUID() == uid )
			{
				return plugin;
			}
		}
		return null;
	}
}
