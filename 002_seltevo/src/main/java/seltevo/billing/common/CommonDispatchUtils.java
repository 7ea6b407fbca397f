package seltevo.billing.common;

/**
 * Values of a mail dispatch's parameter string "key%v%value%p%key%v%value...". Days of week
 * ("dw") are kept as a bit mask of days 1..7; the balance limit as a number.
 */
public class CommonDispatchUtils
{
	private static final String PARAM_DW = "dw";
	private static final String PARAM_BALANCE = "balance_limit";

	/**
	 * Days of week typed by the user, e.g. "1-5,7", as the stored mask value.
	 */
	public static String setParametDW( String days )
	{
		return String.valueOf( new MaskUtils( 1, 7 ).stringToLong( days ) );
	}

	/**
	 * Stored days of week from params, back as text such as "1-5,7"; empty when absent.
	 */
	public static String getParametDW( String params )
	{
		String value = getParam( params, PARAM_DW );
		try
		{
			return new MaskUtils( 1, 7 ).longToString( Long.parseLong( value.trim() ) );
		}
		catch( NumberFormatException e )
		{
			return "";
		}
	}

	/**
	 * Balance limit typed by the user as the stored value; a decimal comma becomes a point.
	 */
	public static String setParametrBalance( String balance )
	{
		return balance.trim().replace( ',', '.' );
	}

	/**
	 * Stored balance limit from params; empty when absent.
	 */
	public static String getParametrBalance( String params )
	{
		return getParam( params, PARAM_BALANCE );
	}

	private static String getParam( String params, String name )
	{
		if( params != null )
		{
			for( String pair : params.split( "%p%" ) )
			{
				String[] keyValue = pair.split( "%v%" );
				if( keyValue.length == 2 && name.equals( keyValue[0] ) )
				{
					return keyValue[1];
				}
			}
		}
		return "";
	}
}
