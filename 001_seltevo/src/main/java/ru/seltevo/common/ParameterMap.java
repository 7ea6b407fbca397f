package ru.seltevo.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Read access to string settings with typed getters.
 */
public abstract class ParameterMap
{
	/**
	 * Value of the key, or defaultValue when the key is absent.
	 */
	public abstract String get( String key, String defaultValue );

	/**
	 * All keys, in the order the settings hold them.
	 */
	public abstract Set<String> keySet();

	/**
	 * Integer value of the key; defaultValue when absent or not a number.
	 */
	public int getInt( String key, int defaultValue )
	{
		String value = get( key, null );
		if( value == null )
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	/**
	 * Long value of the key; defaultValue when absent or not a number.
	 */
	public long getLong( String key, long defaultValue )
	{
		String value = get( key, null );
		if( value == null )
		{
			return defaultValue;
		}
		try
		{
			return Long.parseLong( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	/**
	 * "1" or "true" give true, "0" or "false" give false; anything else gives defaultValue.
	 */
	public boolean getBoolean( String key, boolean defaultValue )
	{
		String value = get( key, null );
		if( value == null )
		{
			return defaultValue;
		}
		value = value.trim();
		if( "1".equals( value ) || "true".equalsIgnoreCase( value ) )
		{
			return true;
		}
		if( "0".equals( value ) || "false".equalsIgnoreCase( value ) )
		{
			return false;
		}
		return defaultValue;
	}

	/**
	 * All settings whose key starts with prefix, keyed by the rest of the key. For example, with
	 * prefix "max.traffic." the key "max.traffic.5" comes back as "5".
	 */
	public Map<String, String> getHashValuesWithPrefix( String prefix )
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for( String key : keySet() )
		{
			if( key.startsWith( prefix ) )
			{
				result.put( key.substring( prefix.length() ), get( key, null ) );
			}
		}
		return result;
	}

	/**
	 * Settings prefix&lt;N&gt;.&lt;name&gt;=value grouped by N: one map name -&gt; value per N, in
	 * ascending order of N (numerically when both are numbers). For example "filetype.1.id=a" and
	 * "filetype.1.name_pattern=b" with prefix "filetype." give one map {id=a, name_pattern=b}.
	 */
	public List<Map<String, String>> parseObjects( String prefix )
	{
		Map<String, Map<String, String>> objects = new TreeMap<String, Map<String, String>>( new Comparator<String>()
		{
			@Override
			public int compare( String a, String b )
			{
				if( a.matches( "\\d{1,9}" ) && b.matches( "\\d{1,9}" ) )
				{
					return Integer.compare( Integer.parseInt( a ), Integer.parseInt( b ) );
				}
				return a.compareTo( b );
			}
		} );
		for( Map.Entry<String, String> entry : getHashValuesWithPrefix( prefix ).entrySet() )
		{
			int pos = entry.getKey().indexOf( '.' );
			if( pos <= 0 )
			{
				continue;
			}
			String key = entry.getKey().substring( 0, pos );
			Map<String, String> object = objects.get( key );
			if( object == null )
			{
				object = new LinkedHashMap<String, String>();
				objects.put( key, object );
			}
			object.put( entry.getKey().substring( pos + 1 ), entry.getValue() );
		}
		return new ArrayList<Map<String, String>>( objects.values() );
	}

	/**
	 * Settings held in a given map.
	 */
	public static class DefaultParameterMap
		extends ParameterMap
	{
		private final Map<String, String> data;

		public DefaultParameterMap( Map<String, String> data )
		{
			this.data = data;
		}

		@Override
		public String get( String key, String defaultValue )
		{
			String value = data.get( key );
			return value != null ? value : defaultValue;
		}

		@Override
		public Set<String> keySet()
		{
			return data.keySet();
		}
	}
}
