package seltevo.billing.server.tariff.detail;

import java.math.BigDecimal;

/**
 * Amount of service and its cost summed for a tariff detail row.
 */
public class TariffDetailValue
{
	private long amount;
	private BigDecimal summa = BigDecimal.ZERO;

	public long getAmount()
	{
		return amount;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void add( long amount, BigDecimal summa )
	{
		this.amount += amount;
		this.summa = this.summa.add( summa );
	}
}
