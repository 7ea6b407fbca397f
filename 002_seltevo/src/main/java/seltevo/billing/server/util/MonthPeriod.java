package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A period of days within one month.
 */
public class MonthPeriod
{
	private Date dateFrom;
	private Date dateTo;

	/**
	 * The days dayFrom..dayTo of month (1-12) of year; a day past the month's end is its last day.
	 */
	public void setData( int year, int month, int dayFrom, int dayTo )
	{
		Calendar calendar = new GregorianCalendar( year, month - 1, 1 );
		int lastDay = calendar.getActualMaximum( Calendar.DAY_OF_MONTH );

		calendar.set( Calendar.DAY_OF_MONTH, Math.max( 1, Math.min( dayFrom, lastDay ) ) );
		dateFrom = calendar.getTime();

		calendar.set( Calendar.DAY_OF_MONTH, Math.max( 1, Math.min( dayTo, lastDay ) ) );
		dateTo = calendar.getTime();
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}
}
