package ru.seltevo.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Settings kept as key=value lines, in the order they were read or set. Empty lines and lines
 * starting with '#' or '!' are skipped.
 */
public class Preferences
	extends ParameterMap
{
	protected final Map<String, String> data = new LinkedHashMap<String, String>();

	public Preferences()
	{
	}

	/**
	 * Settings from text whose lines are separated by lineSeparator; null text gives no settings.
	 */
	public Preferences( String text, String lineSeparator )
	{
		if( text != null )
		{
			for( String line : text.split( Pattern.quote( lineSeparator ) ) )
			{
				parseLine( line );
			}
		}
	}

	/**
	 * Adds the settings read from reader, line by line.
	 */
	protected void loadData( Reader reader )
		throws IOException
	{
		BufferedReader in = new BufferedReader( reader );
		String line;
		while( ( line = in.readLine() ) != null )
		{
			parseLine( line );
		}
	}

	/**
	 * Key and value are split at the first '=' and trimmed. A line without '=' is a key with an
	 * empty value.
	 */
	private void parseLine( String line )
	{
		String trimmed = line.trim();
		if( trimmed.length() == 0 || trimmed.startsWith( "#" ) || trimmed.startsWith( "!" ) )
		{
			return;
		}
		int pos = trimmed.indexOf( '=' );
		if( pos < 0 )
		{
			data.put( trimmed, "" );
		}
		else
		{
			data.put( trimmed.substring( 0, pos ).trim(), trimmed.substring( pos + 1 ).trim() );
		}
	}

	@Override
	public String get( String key, String defaultValue )
	{
		String value = data.get( key );
		return value != null ? value : defaultValue;
	}

	public void set( String key, String value )
	{
		data.put( key, value );
	}

	@Override
	public Set<String> keySet()
	{
		return data.keySet();
	}
}
