package seltevo.billing.server.script.bean.event;

import java.math.BigDecimal;

/**
 * The customer lowered the contract's limit by summ for the given number of days.
 */
public class ContractLimitUserLow
	extends Event
{
	private final BigDecimal summ;
	private final int days;

	public ContractLimitUserLow( int userId, int cid, BigDecimal summ, int days )
	{
		super( 15, cid, userId );
		this.summ = summ;
		this.days = days;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public int getDays()
	{
		return days;
	}
}
