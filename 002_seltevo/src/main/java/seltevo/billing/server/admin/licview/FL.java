package seltevo.billing.server.admin.licview;

import java.util.Calendar;

/**
 * One module licence as read from the settings: the last day it is valid and the number of
 * contracts it allows.
 */
public class FL
{
	private final Calendar toDate;
	private final int contractCount;

	public FL(Calendar toDate, int contractCount)
	{
		this.toDate = toDate;
		this.contractCount = contractCount;
	}

	public Calendar getToDate()
	{
		return toDate;
	}

	public int getContractCount()
	{
		return contractCount;
	}

	/** True while the given day is not later than the licence's last day. */
	public boolean isValid(Calendar day)
	{
		return toDate != null && !day.after(toDate);
	}
}
