package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Version data of a program part ("client", "server") or module, read from the class path
 * resource seltevo/billing/properties/NAME.properties (keys name, version, build.number,
 * build.time). A part without such a file gets empty values.
 */
public class VersionInfo
{
	private static final Logger log = Logger.getLogger( VersionInfo.class );

	private static final String RESOURCE_PATH = "seltevo/billing/properties/";

	private static final Map<String, VersionInfo> infos = new HashMap<String, VersionInfo>();

	private Properties properties = new Properties();

	public static synchronized VersionInfo getVersionInfo( String name )
	{
		VersionInfo result = infos.get( name );
		if( result == null )
		{
			result = load( name );
			infos.put( name, result );
		}
		return result;
	}

	private static VersionInfo load( String name )
	{
		VersionInfo result = new VersionInfo();
		Properties props = new Properties();
		InputStream in = VersionInfo.class.getClassLoader().getResourceAsStream( RESOURCE_PATH + name + ".properties" );
		if( in != null )
		{
			try
			{
				props.load( in );
				in.close();
			}
			catch( IOException e )
			{
				log.error( "Error reading version info of " + name, e );
			}
		}
		result.setProperties( props );
		return result;
	}

	public void setProperties( Properties properties )
	{
		this.properties = properties;
	}

	public String getModuleName()
	{
		return properties.getProperty( "name", "" );
	}

	public String getVersion()
	{
		return properties.getProperty( "version", "" );
	}

	public String getBuildNumber()
	{
		return properties.getProperty( "build.number", "" );
	}

	public String getBuildTime()
	{
		return properties.getProperty( "build.time", "" );
	}
}
