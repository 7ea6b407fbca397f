package seltevo.billing.common;

import java.util.StringTokenizer;

/**
 * Converts lists of values from min..max, such as "1-5,7", to a bit mask and back. Value v sets
 * bit (v - min).
 */
public class MaskUtils
{
	private final int min;
	private final int max;

	public MaskUtils( int min, int max )
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * Parses comma-separated values and ranges ("1-5,7"). Text that does not parse, or a value
	 * outside min..max, gives 0.
	 */
	public long stringToLong( String value )
	{
		long result = 0;
		if( value == null )
		{
			return 0;
		}

		StringTokenizer st = new StringTokenizer( value, "," );
		try
		{
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken().trim();
				if( token.length() == 0 )
				{
					continue;
				}

				int from;
				int to;
				int pos = token.indexOf( '-' );
				if( pos > 0 )
				{
					from = Integer.parseInt( token.substring( 0, pos ).trim() );
					to = Integer.parseInt( token.substring( pos + 1 ).trim() );
				}
				else
				{
					from = to = Integer.parseInt( token );
				}

				if( from < min || to > max || from > to )
				{
					return 0;
				}

				for( int i = from; i <= to; i++ )
				{
					result |= 1L << (i - min);
				}
			}
		}
		catch( NumberFormatException e )
		{
			return 0;
		}

		return result;
	}

	/**
	 * The reverse of stringToLong: runs of set bits become ranges, e.g. "1-5,7".
	 */
	public String longToString( long mask )
	{
		StringBuilder result = new StringBuilder();
		int i = min;
		while( i <= max )
		{
			if( (mask & (1L << (i - min))) == 0 )
			{
				i++;
				continue;
			}

			int from = i;
			while( i + 1 <= max && (mask & (1L << (i + 1 - min))) != 0 )
			{
				i++;
			}

			if( result.length() > 0 )
			{
				result.append( ',' );
			}
			result.append( from );
			if( i > from )
			{
				result.append( '-' ).append( i );
			}
			i++;
		}
		return result.toString();
	}
}
