package ru.seltevo.common.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base64 of text: standard alphabet, and the web-safe (URL) alphabet without padding for values
 * passed in URLs.
 */
public class Base64
{
	private Base64()
	{
	}

	/** The text in the given charset, as standard Base64. */
	public static String encode( String text, String charset )
	{
		return java.util.Base64.getEncoder().encodeToString( text.getBytes( Charset.forName( charset ) ) );
	}

	/** Standard Base64 back to text read in the given charset. */
	public static String decode( String value, String charset )
	{
		return new String( java.util.Base64.getDecoder().decode( value ), Charset.forName( charset ) );
	}

	/** ASCII text, such as a Base64 string, as URL-safe Base64 ('-', '_', no padding). */
	public static String encodeWeb( String value )
	{
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** The reverse of encodeWeb; padding may be present or not. */
	public static String decodeWeb( String value )
	{
		return new String( java.util.Base64.getUrlDecoder().decode( value ), StandardCharsets.UTF_8 );
	}
}
