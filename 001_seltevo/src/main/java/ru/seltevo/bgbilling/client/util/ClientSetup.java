package ru.seltevo.bgbilling.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;

/**
 * The client's settings. A value is looked up in the user's own settings first, then, for keys
 * starting with "dbinfo.", in the parameters the active server sent at login, then in the settings
 * file NAME.properties shipped on the class path. The user's settings are kept in
 * ~/.seltevo/NAME.properties. Objects put with putObject live only while the client runs.
 */
public class ClientSetup
	extends ParameterMap
{
	private static final Logger logger = Logger.getLogger( ClientSetup.class );

	private static ClientSetup instance;

	private final String name;
	private final Config config = new Config();
	private Config userConfig = new Config();
	private final Map<String, Object> objects = new HashMap<String, Object>();

	private ClientSetup( String name )
	{
		this.name = name;
		String resource = "/" + name + ".properties";
		try( InputStream in = ClientSetup.class.getResourceAsStream( resource ) )
		{
			if( in != null )
			{
				config.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
			}
			else
			{
				logger.warn( "Settings " + resource + " not found on the class path" );
			}
		}
		catch( IOException e )
		{
			logger.error( "Can't read settings " + resource, e );
		}
	}

	/** Reads the settings NAME.properties from the class path; getInstance returns them. */
	public static void initSetup( String name )
	{
		instance = new ClientSetup( name );
	}

	/** The settings of initSetup, or of "client" when none were read yet. */
	public static synchronized ClientSetup getInstance()
	{
		if( instance == null )
		{
			initSetup( "client" );
		}
		return instance;
	}

	/** The file of the user's own settings: ~/.seltevo/NAME.properties. */
	private File getUserConfigFile()
	{
		return new File( new File( System.getProperty( "user.home" ), ".seltevo" ), name + ".properties" );
	}

	public void loadUserConfig()
	{
		Config uc = new Config();
		File file = getUserConfigFile();
		if( file.exists() )
		{
			try( Reader in = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) )
			{
				uc.load( in );
			}
			catch( IOException e )
			{
				logger.error( "Can't read " + file, e );
			}
		}
		userConfig = uc;
	}

	public void saveUserConfig()
	{
		File file = getUserConfigFile();
		file.getParentFile().mkdirs();
		try( Writer out = new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) )
		{
			userConfig.save( out );
		}
		catch( IOException e )
		{
			logger.error( "Can't write " + file, e );
		}
	}

	/** The user's own settings; what is set here is saved by saveUserConfig. */
	public Config getUserConfig()
	{
		return userConfig;
	}

	@Override
	public String get( String key, String defaultValue )
	{
		String value = userConfig.get( key, null );
		if( value == null && key.startsWith( "dbinfo." ) )
		{
			value = getServerParams().get( key );
		}
		if( value == null )
		{
			value = config.get( key, null );
		}
		return value != null ? value : defaultValue;
	}

	@Override
	public Set<String> keySet()
	{
		Set<String> keys = new LinkedHashSet<String>( config.keySet() );
		keys.addAll( getServerParams().keySet() );
		keys.addAll( userConfig.keySet() );
		return keys;
	}

	/** Parameters of the active server, keys prefixed with "dbinfo.". */
	private Map<String, String> getServerParams()
	{
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		return dbInfo != null ? dbInfo.getParamsMap() : new HashMap<String, String>();
	}

	public void putObject( String key, Object value )
	{
		objects.put( key, value );
	}

	public Object getObject( String key )
	{
		return objects.get( key );
	}

	/**
	 * key=value settings that can be changed, removed, read and written.
	 */
	public static class Config
		extends Preferences
	{
		public void remove( String key )
		{
			data.remove( key );
		}

		void load( Reader reader )
			throws IOException
		{
			loadData( reader );
		}

		void save( Writer writer )
			throws IOException
		{
			for( Map.Entry<String, String> e : data.entrySet() )
			{
				// Line breaks would split a value into lines of their own.
				String value = e.getValue() == null ? "" : e.getValue().replace( '\r', ' ' ).replace( '\n', ' ' );
				writer.write( e.getKey() + "=" + value + "\n" );
			}
		}
	}
}
