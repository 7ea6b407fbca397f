package seltevo.billing.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The date rules the server's actions use for the client's dates.
 */
public class TimeUtilsTest
{
	@Test
	public void clientDatesRoundTrip()
	{
		Date date = TimeUtils.parseDate( "31.01.2024", "dd.MM.yyyy" );
		assertEquals( "31.01.2024", TimeUtils.formatDate( date ) );
		assertNull( TimeUtils.parseDate( "bad", "dd.MM.yyyy" ) );
		assertEquals( "", TimeUtils.formatDate( (Date)null ) );
	}

	@Test
	public void comparisonsGoByWholeDays()
	{
		Calendar morning = Calendar.getInstance();
		morning.set( 2024, Calendar.MARCH, 5, 8, 0 );
		Calendar evening = (Calendar)morning.clone();
		evening.set( Calendar.HOUR_OF_DAY, 20 );
		assertFalse( TimeUtils.dateBefore( morning, evening ) );
		assertTrue( TimeUtils.dateBeforeOrEq( evening, morning ) );
		assertEquals( 4, TimeUtils.getPrevDay( morning ).get( Calendar.DAY_OF_MONTH ) );
		assertEquals( 5, morning.get( Calendar.DAY_OF_MONTH ) );
	}
}
