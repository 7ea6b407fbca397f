package seltevo.billing.server.loadtest;

import seltevo.billing.server.MaxTrafficCalculator;

import ru.seltevo.common.model.Period;

/**
 * The maximum-traffic task of the test module: every contract used 100 units of the summed services.
 */
public class MaxTraffic
	extends MaxTrafficCalculator
{
	@Override
	protected long getMaxServiceAmount( int cid, Period period, String sids )
	{
		return 100;
	}

	@Override
	protected String getModule()
	{
		return "loadtest";
	}
}
