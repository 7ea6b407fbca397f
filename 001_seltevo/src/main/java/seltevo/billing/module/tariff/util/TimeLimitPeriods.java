package seltevo.billing.module.tariff.util;

import seltevo.billing.module.common.BGTitleBorder;

/**
 * One period of a time type: hours, months, days of month and days of week, stored as
 * "hour_..._month_..._dayOfMonth_..._dayOfWeek_...". Time types keep several of them joined by '#'.
 */
public class TimeLimitPeriods extends TimeLimits
{
	public TimeLimitPeriods()
	{
		super();
		setBorder( new BGTitleBorder( " Период " ) );
	}
}
