package ru.seltevo.bgbilling.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;

/**
 * Settings read from a file named by a dotted name: "data.data" is data/data.properties, looked
 * up under the working folder first and then on the class path. Lines are key=value in UTF-8.
 */
public class DefaultSetup
	extends Preferences
{
	private static final Logger log = Logger.getLogger( DefaultSetup.class );

	public DefaultSetup( String name )
	{
		String path = name.replace( '.', '/' ) + ".properties";
		try
		{
			InputStream in;
			File file = new File( path );
			if( file.isFile() )
			{
				in = new FileInputStream( file );
			}
			else
			{
				in = DefaultSetup.class.getResourceAsStream( "/" + path );
			}

			if( in == null )
			{
				log.error( "Settings file not found: " + path );
				return;
			}

			try
			{
				loadData( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException e )
		{
			log.error( "Error reading settings file " + path, e );
		}
	}

	/**
	 * Settings from text whose lines are separated by lineSeparator.
	 */
	public DefaultSetup( String text, String lineSeparator )
	{
		super( text, lineSeparator );
	}
}
