package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and calendar helpers. Comparisons work on whole days and ignore the time of day. A null
 * date formats as an empty string, and text that does not parse gives null.
 */
public class TimeUtils
{
	/** Default date format of the system, the one the client parses back. */
	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String FULL_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static final String SQL_DATE_FORMAT = "yyyy-MM-dd";

	public static final String[] monthNames =
	{
		"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
		"Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
	};

	// ---------- formatting ----------

	public static String format( Date date, String pattern )
	{
		if( date == null )
		{
			return "";
		}
		return new SimpleDateFormat( pattern ).format( date );
	}

	public static String format( Calendar date, String pattern )
	{
		return date == null ? "" : format( date.getTime(), pattern );
	}

	public static String formatDate( Date date )
	{
		return format( date, DATE_FORMAT );
	}

	public static String formatDate( Calendar date )
	{
		return format( date, DATE_FORMAT );
	}

	public static String formatFullDate( Timestamp date )
	{
		return format( date, FULL_DATE_FORMAT );
	}

	public static String formatSQLDate( Date date )
	{
		return format( date, SQL_DATE_FORMAT );
	}

	public static String formatSQLDate( Calendar date )
	{
		return format( date, SQL_DATE_FORMAT );
	}

	/**
	 * "dd.MM.yyyy-dd.MM.yyyy"; an open end stays empty, e.g. "01.02.2010-".
	 */
	public static String formatPeriod( Date date1, Date date2 )
	{
		return formatDate( date1 ) + "-" + formatDate( date2 );
	}

	public static String formatPeriod( Calendar date1, Calendar date2 )
	{
		return formatDate( date1 ) + "-" + formatDate( date2 );
	}

	/**
	 * Formats a duration given in seconds as "HH:mm:ss", prefixed with the days when there are any.
	 */
	public static String formatDeltaTime( long seconds )
	{
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;

		String time = String.format( "%02d:%02d:%02d", hours, minutes, secs );
		return days > 0 ? days + " д. " + time : time;
	}

	// ---------- parsing ----------

	public static Date parseDate( String value, DateFormat format )
	{
		if( value == null || value.trim().length() == 0 )
		{
			return null;
		}
		try
		{
			return format.parse( value.trim() );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	public static Date parseDate( String value, String pattern )
	{
		return parseDate( value, new SimpleDateFormat( pattern ) );
	}

	public static Calendar parseCalendar( String value, DateFormat format )
	{
		return convertDateToCalendar( parseDate( value, format ) );
	}

	public static Calendar parseCalendar( String value, String pattern )
	{
		return convertDateToCalendar( parseDate( value, pattern ) );
	}

	public static Date convertStringToDate( String value, String pattern )
	{
		return parseDate( value, pattern );
	}

	public static Date convertStringToDate( String value )
	{
		return parseDate( value, DATE_FORMAT );
	}

	public static Calendar convertStringToCalendar( String value )
	{
		return parseCalendar( value, DATE_FORMAT );
	}

	public static java.sql.Date convertSQLDate( String value )
	{
		return convertDateToSqlDate( parseDate( value, DATE_FORMAT ) );
	}

	// ---------- conversion ----------

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		return result;
	}

	public static Date convertCalendarToDate( Calendar date )
	{
		return date == null ? null : date.getTime();
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar date )
	{
		return date == null ? null : new java.sql.Date( date.getTimeInMillis() );
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	public static Timestamp convertCalendarToTimestamp( Calendar date )
	{
		return date == null ? null : new Timestamp( date.getTimeInMillis() );
	}

	public static Date convertTimestampToDate( Timestamp date )
	{
		return date == null ? null : new Date( date.getTime() );
	}

	public static Calendar convertTimestampToCalendar( Timestamp date )
	{
		return convertDateToCalendar( date );
	}

	// ---------- comparison (by day) ----------

	private static LocalDate toLocalDate( Calendar date )
	{
		return LocalDate.of( date.get( Calendar.YEAR ), date.get( Calendar.MONTH ) + 1, date.get( Calendar.DAY_OF_MONTH ) );
	}

	private static LocalDate toLocalDate( Date date )
	{
		return toLocalDate( convertDateToCalendar( date ) );
	}

	/** date1 is a day earlier than date2. */
	public static boolean dateBefore( Calendar date1, Calendar date2 )
	{
		return toLocalDate( date1 ).isBefore( toLocalDate( date2 ) );
	}

	public static boolean dateBefore( Date date1, Date date2 )
	{
		return toLocalDate( date1 ).isBefore( toLocalDate( date2 ) );
	}

	public static boolean dateBeforeOrEq( Calendar date1, Calendar date2 )
	{
		return !toLocalDate( date2 ).isBefore( toLocalDate( date1 ) );
	}

	public static boolean dateBeforeOrEq( Date date1, Date date2 )
	{
		return !toLocalDate( date2 ).isBefore( toLocalDate( date1 ) );
	}

	public static boolean dateEqual( Calendar date1, Calendar date2 )
	{
		return toLocalDate( date1 ).equals( toLocalDate( date2 ) );
	}

	/**
	 * date lies within from..to, both ends included; a null end is open.
	 */
	public static boolean dateInRange( Calendar date, Calendar from, Calendar to )
	{
		return (from == null || dateBeforeOrEq( from, date )) && (to == null || dateBeforeOrEq( date, to ));
	}

	public static boolean dateInRange( Date date, Date from, Date to )
	{
		return (from == null || dateBeforeOrEq( from, date )) && (to == null || dateBeforeOrEq( date, to ));
	}

	/** Days from date1 to date2; negative when date2 is earlier. */
	public static int daysDelta( Calendar date1, Calendar date2 )
	{
		return (int)ChronoUnit.DAYS.between( toLocalDate( date1 ), toLocalDate( date2 ) );
	}

	/** Calendar months from date1's month to date2's month. */
	public static int monthsDelta( Date date1, Date date2 )
	{
		Calendar c1 = convertDateToCalendar( date1 );
		Calendar c2 = convertDateToCalendar( date2 );
		return (c2.get( Calendar.YEAR ) - c1.get( Calendar.YEAR )) * 12 + c2.get( Calendar.MONTH ) - c1.get( Calendar.MONTH );
	}

	// ---------- arithmetic (the argument is left unchanged) ----------

	public static Calendar plusPeriod( Calendar date, int field, int amount )
	{
		Calendar result = (Calendar)date.clone();
		result.add( field, amount );
		return result;
	}

	public static Calendar getNextDay( Calendar date )
	{
		return plusPeriod( date, Calendar.DAY_OF_MONTH, 1 );
	}

	public static Calendar getPrevDay( Calendar date )
	{
		return plusPeriod( date, Calendar.DAY_OF_MONTH, -1 );
	}

	public static Date getPrevDay( Date date )
	{
		return getPrevDay( convertDateToCalendar( date ) ).getTime();
	}

	/**
	 * Clears hours, minutes, seconds and milliseconds of date in place and returns it.
	 */
	public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar date )
	{
		if( date != null )
		{
			date.set( Calendar.HOUR_OF_DAY, 0 );
			date.set( Calendar.MINUTE, 0 );
			date.set( Calendar.SECOND, 0 );
			date.set( Calendar.MILLISECOND, 0 );
		}
		return date;
	}
}
