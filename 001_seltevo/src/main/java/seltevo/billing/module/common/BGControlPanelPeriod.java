package seltevo.billing.module.common;

import ru.seltevo.common.model.Period;

/**
 * BGControlPanelPeriodNoB in a title border (" Период " unless set otherwise).
 */
public class BGControlPanelPeriod
	extends BGControlPanelPeriodNoB
{
	private static final long serialVersionUID = 1L;

	public BGControlPanelPeriod()
	{
		setTitleBorderName( " Период " );
	}

	public void setTitleBorderName( String title )
	{
		setBorder( new BGTitleBorder( title ) );
	}

	/**
	 * Puts back the end date the user has just changed, without an event.
	 */
	public void undoDateCalendar2()
	{
		setDateCalendar2( previousDate2 );
	}

	/**
	 * Both dates as a Period; an empty date is an open end (null).
	 */
	public Period getPeriod()
	{
		Period period = new Period();
		period.setDateFrom( getDate1() );
		period.setDateTo( getDate2() );
		return period;
	}
}
