package ru.seltevo.common.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A period of dates; a null end means the period is open on that side.
 */
public class Period
{
	private Date dateFrom;
	private Date dateTo;

	public Period()
	{
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public Date getFromDate()
	{
		return dateFrom;
	}

	public Date getToDate()
	{
		return dateTo;
	}

	/**
	 * Start date as a new calendar, or null when open.
	 */
	public Calendar getFromCalendar()
	{
		return toCalendar( dateFrom );
	}

	/**
	 * End date as a new calendar, or null when open.
	 */
	public Calendar getToCalendar()
	{
		return toCalendar( dateTo );
	}

	/**
	 * Start of the day after the end date, for a "time < next" bound that includes the whole last
	 * day; null when the end is open.
	 */
	public Date getNextToDate()
	{
		Calendar cal = toCalendar( dateTo );
		if( cal == null )
		{
			return null;
		}
		cal.set( Calendar.HOUR_OF_DAY, 0 );
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		cal.set( Calendar.MILLISECOND, 0 );
		cal.add( Calendar.DAY_OF_YEAR, 1 );
		return cal.getTime();
	}

	private static Calendar toCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime( date );
		return cal;
	}
}
