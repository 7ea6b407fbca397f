package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import seltevo.billing.common.BGException;

/**
 * Common helpers: string checks, lenient number parsing, comma lists, bit masks, digests and
 * runtime information.
 */
public class Utils
{
	private static final Logger logger = Logger.getLogger( Utils.class );

	/** Separator between the request sign code and the document text in the answer digest. */
	public static final String PART = ":";

	/** Charset of digests when none is given. */
	private static final String DIGEST_CHARSET = "Cp1251";

	/** Lowest Java feature version the build targets. */
	private static final int JAVA_VERSION_REQUIRED = 17;

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	private Utils()
	{
	}

	// ---------- strings

	public static boolean isEmptyString( String value )
	{
		return value == null || value.length() == 0;
	}

	public static boolean notEmptyString( String value )
	{
		return !isEmptyString( value );
	}

	/** null, empty or whitespace only. */
	public static boolean isBlankString( String value )
	{
		return value == null || value.trim().length() == 0;
	}

	public static boolean notBlankString( String value )
	{
		return !isBlankString( value );
	}

	/** null becomes the empty string. */
	public static String maskNull( String value )
	{
		return value == null ? "" : value;
	}

	/** Hidden strings pass through unchanged. */
	public static String swapWords( String value )
	{
		return value;
	}

	public static String randomAlphanumeric( int count )
	{
		StringBuilder result = new StringBuilder( count );
		for( int i = 0; i < count; i++ )
		{
			result.append( ALPHANUMERIC.charAt( random.nextInt( ALPHANUMERIC.length() ) ) );
		}
		return result.toString();
	}

	// ---------- parsing; bad or missing input gives the default

	public static int parseInt( String value )
	{
		return parseInt( value, 0 );
	}

	public static int parseInt( String value, int defaultValue )
	{
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	public static long parseLong( String value )
	{
		return parseLong( value, 0L );
	}

	public static long parseLong( String value, long defaultValue )
	{
		try
		{
			return Long.parseLong( value.trim() );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	public static float parseFloat( String value, float defaultValue )
	{
		try
		{
			return Float.parseFloat( value.trim() );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	/** A decimal comma is accepted, so "12,50" gives 12.50. */
	public static BigDecimal parseBigDecimal( String value, BigDecimal defaultValue )
	{
		try
		{
			return new BigDecimal( value.trim().replace( ',', '.' ) );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	/** 1/0, true/false, yes/no in any case; anything else, null included, gives null. */
	public static Boolean parseBoolean( String value )
	{
		if( value == null )
		{
			return null;
		}
		String v = value.trim().toUpperCase();
		if( "1".equals( v ) || "TRUE".equals( v ) || "YES".equals( v ) )
		{
			return Boolean.TRUE;
		}
		if( "0".equals( v ) || "FALSE".equals( v ) || "NO".equals( v ) )
		{
			return Boolean.FALSE;
		}
		return null;
	}

	public static boolean parseBoolean( String value, boolean defaultValue )
	{
		Boolean result = parseBoolean( value );
		return result == null ? defaultValue : result;
	}

	// ---------- formatting

	public static String formatBigDecimal( BigDecimal value, int scale )
	{
		return value.setScale( scale, RoundingMode.HALF_UP ).toPlainString();
	}

	/** Money sum with two decimals and '.' as separator, e.g. "-12.50". */
	public static String formatBigDecimalSumm( BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	/** Cost with 2 to 5 decimals and '.' as separator: 1.5 gives "1.50", 0.035 gives "0.035". */
	public static String formatCost( BigDecimal value )
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( '.' );
		dfs.setMinusSign( '-' );
		DecimalFormat format = new DecimalFormat( "0.00###", dfs );
		format.setRoundingMode( RoundingMode.HALF_UP );
		return format.format( value );
	}

	// ---------- comma separated lists

	/** Elements joined with commas, e.g. [1, 2, 3] gives "1,2,3". */
	public static String listToString( Collection<?> values )
	{
		StringBuilder result = new StringBuilder();
		for( Object value : values )
		{
			if( result.length() > 0 )
			{
				result.append( ',' );
			}
			result.append( value );
		}
		return result.toString();
	}

	/** Same as listToString. */
	public static String toString( Collection<?> values )
	{
		return listToString( values );
	}

	/** Comma separated tokens, trimmed; empty tokens are dropped. null gives an empty list. */
	public static List<String> stringToList( String value )
	{
		List<String> result = new ArrayList<String>();
		if( value != null )
		{
			for( String token : value.split( "," ) )
			{
				token = token.trim();
				if( token.length() > 0 )
				{
					result.add( token );
				}
			}
		}
		return result;
	}

	public static List<String> toList( String value )
	{
		return stringToList( value );
	}

	/** Integers of a comma list; tokens that are not integers are dropped. */
	public static List<Integer> stringToIntegerList( String value )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String token : stringToList( value ) )
		{
			try
			{
				result.add( Integer.valueOf( token ) );
			}
			catch( NumberFormatException e )
			{
			}
		}
		return result;
	}

	/** Like stringToIntegerList, without duplicates and in list order. */
	public static Set<Integer> stringToIntegerSet( String value )
	{
		return new LinkedHashSet<Integer>( stringToIntegerList( value ) );
	}

	/** One element per comma separated token; a token that is not an integer gives null. */
	public static List<Integer> toIntegerList( String value )
	{
		List<Integer> result = new ArrayList<Integer>();
		if( value != null )
		{
			for( String token : value.split( "," ) )
			{
				try
				{
					result.add( Integer.valueOf( token.trim() ) );
				}
				catch( NumberFormatException e )
				{
					result.add( null );
				}
			}
		}
		return result;
	}

	// ---------- bit masks

	/** Bit numbers of a comma list to a mask: "0,2" gives 5. Non-numbers and negatives are skipped. */
	public static long enumToMask( String value )
	{
		long mask = 0L;
		for( Integer bit : stringToIntegerList( value ) )
		{
			if( bit >= 0 && bit < 64 )
			{
				mask |= 1L << bit;
			}
		}
		return mask;
	}

	/** The set bits of a mask as a comma list: 5 gives "0,2". */
	public static String maskToEnum( long mask )
	{
		return unpackValues( mask, 0 );
	}

	/**
	 * Packs tokens such as "3" or "1-3" into a mask, setting bit n - base for each number n. Tokens
	 * that don't parse, reversed ranges and numbers outside the mask are skipped.
	 */
	public static long packValues( List<String> values, int base )
	{
		long mask = 0L;
		for( String token : values )
		{
			try
			{
				int from;
				int to;
				int p = token.indexOf( '-', 1 );
				if( p != -1 )
				{
					from = Integer.parseInt( token.substring( 0, p ).trim() );
					to = Integer.parseInt( token.substring( p + 1 ).trim() );
				}
				else
				{
					from = to = Integer.parseInt( token.trim() );
				}
				for( int n = from; n <= to; n++ )
				{
					int bit = n - base;
					if( bit >= 0 && bit < 64 )
					{
						mask |= 1L << bit;
					}
				}
			}
			catch( NumberFormatException e )
			{
			}
		}
		return mask;
	}

	/** The reverse of packValues: each set bit b gives b + base, joined with commas. */
	public static String unpackValues( long mask, int base )
	{
		StringBuilder result = new StringBuilder();
		for( int bit = 0; bit < 64; bit++ )
		{
			if( (mask & (1L << bit)) != 0 )
			{
				if( result.length() > 0 )
				{
					result.append( ',' );
				}
				result.append( bit + base );
			}
		}
		return result.toString();
	}

	// ---------- bytes, encodings, digests

	/** Hex text to bytes: either whitespace separated bytes ("3f a 10") or one run of pairs. */
	public static byte[] hexStringToBytes( String hex )
	{
		String text = hex.trim();
		if( text.matches( ".*\\s.*" ) )
		{
			String[] tokens = text.split( "\\s+" );
			byte[] result = new byte[tokens.length];
			for( int i = 0; i < tokens.length; i++ )
			{
				result[i] = (byte)Integer.parseInt( tokens[i], 16 );
			}
			return result;
		}

		byte[] result = new byte[text.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			result[i] = (byte)Integer.parseInt( text.substring( i * 2, i * 2 + 2 ), 16 );
		}
		return result;
	}

	/** Base64 text to a string with one char per decoded byte (ISO-8859-1); see charsetConvert. */
	public static String base64Decode( String value )
	{
		return new String( java.util.Base64.getMimeDecoder().decode( value ), StandardCharsets.ISO_8859_1 );
	}

	/** Re-reads a string holding one char per byte (ISO-8859-1) as text in the given charset. */
	public static String charsetConvert( String value, String charset )
	{
		return new String( value.getBytes( StandardCharsets.ISO_8859_1 ), Charset.forName( charset ) );
	}

	/** MD5 of the text in Cp1251, as lower-case hex. */
	public static String getDigest( String value )
	{
		return getDigest( value, DIGEST_CHARSET );
	}

	/** MD5 of the text in the given charset, as 32 lower-case hex digits. */
	public static String getDigest( String value, String charset )
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( value.getBytes( Charset.forName( charset ) ) );
			StringBuilder result = new StringBuilder( digest.length * 2 );
			for( byte b : digest )
			{
				result.append( Character.forDigit( (b >> 4) & 0xF, 16 ) );
				result.append( Character.forDigit( b & 0xF, 16 ) );
			}
			return result.toString();
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** Reads the stream to its end in blocks; the stream is left open. */
	public static byte[] readByBlock( InputStream in )
		throws IOException
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] block = new byte[8192];
		int count;
		while( (count = in.read( block )) != -1 )
		{
			result.write( block, 0, count );
		}
		return result.toByteArray();
	}

	// ---------- XML

	/** The text directly under the root element (the error or message text of an answer). */
	public static String getMessage( Document doc )
	{
		StringBuilder result = new StringBuilder();
		for( Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node instanceof Text )
			{
				result.append( ((Text)node).getData() );
			}
		}
		return result.toString();
	}

	// ---------- classes

	/** An instance of the named class made with its no-argument constructor, or null on failure. */
	public static <T> T newInstance( String className, Class<T> type )
	{
		try
		{
			return Class.forName( className ).asSubclass( type ).getDeclaredConstructor().newInstance();
		}
		catch( Throwable e )
		{
			logger.debug( "Can't create " + className + ": " + e );
			return null;
		}
	}

	// ---------- runtime

	/** Throws when the running Java is older than the version the build targets. */
	public static void checkJava()
		throws BGException
	{
		int version = Runtime.version().feature();
		if( version < JAVA_VERSION_REQUIRED )
		{
			throw new BGException( "Требуется Java " + JAVA_VERSION_REQUIRED + " или новее, запущена " + System.getProperty( "java.version" )
				+ " (" + System.getProperty( "java.vm.name" ) + ")" );
		}
	}

	public static String memoryStatus()
	{
		Runtime runtime = Runtime.getRuntime();
		long mb = 1024L * 1024L;
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		return "Memory: max " + runtime.maxMemory() / mb + " Mb; total " + total / mb + " Mb; free " + free / mb
			+ " Mb; used " + (total - free) / mb + " Mb";
	}

	/** Environment variables, one "name=value" a line, sorted by name. */
	public static String getSystemVariables()
	{
		return toLines( "System variables:", new TreeMap<Object, Object>( System.getenv() ) );
	}

	/** Java system properties, one "name=value" a line, sorted by name. */
	public static String getJavaProperties()
	{
		Properties properties = System.getProperties();
		Map<Object, Object> sorted = new TreeMap<Object, Object>();
		for( String name : properties.stringPropertyNames() )
		{
			sorted.put( name, properties.getProperty( name ) );
		}
		return toLines( "Java properties:", sorted );
	}

	private static String toLines( String title, Map<Object, Object> values )
	{
		StringBuilder result = new StringBuilder( title );
		for( Map.Entry<Object, Object> entry : values.entrySet() )
		{
			result.append( '\n' ).append( entry.getKey() ).append( '=' ).append( entry.getValue() );
		}
		return result.toString();
	}

	/** Makes System.out and System.err start every line with the current date and time. */
	public static void setTimestampStreams()
	{
		System.setOut( new PrintStream( new TimestampOutputStream( System.out ), true ) );
		System.setErr( new PrintStream( new TimestampOutputStream( System.err ), true ) );
	}

	/** Writes a timestamp before the first byte of each line. */
	private static final class TimestampOutputStream
		extends FilterOutputStream
	{
		private boolean lineStart = true;

		TimestampOutputStream( OutputStream out )
		{
			super( out );
		}

		@Override
		public synchronized void write( int b )
			throws IOException
		{
			write( new byte[] { (byte)b }, 0, 1 );
		}

		@Override
		public synchronized void write( byte[] b, int off, int len )
			throws IOException
		{
			int end = off + len;
			int start = off;
			for( int i = off; i < end; i++ )
			{
				if( lineStart )
				{
					out.write( b, start, i - start );
					start = i;
					String stamp = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss " ).format( new Date() );
					out.write( stamp.getBytes( StandardCharsets.US_ASCII ) );
					lineStart = false;
				}
				if( b[i] == '\n' )
				{
					lineStart = true;
				}
			}
			out.write( b, start, end - start );
		}
	}
}
