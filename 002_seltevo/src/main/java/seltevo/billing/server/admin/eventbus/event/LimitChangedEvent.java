package seltevo.billing.server.admin.eventbus.event;

import java.math.BigDecimal;

/**
 * The balance limit of the contract changed to limit.
 */
public class LimitChangedEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;

	private final int contractId;
	private final BigDecimal limit;

	public LimitChangedEvent( int contractId, BigDecimal limit )
	{
		this.contractId = contractId;
		this.limit = limit;
	}

	public int getContractId()
	{
		return contractId;
	}

	public BigDecimal getLimit()
	{
		return limit;
	}

	@Override
	public String toString()
	{
		return super.toString() + "[cid=" + contractId + ", limit=" + limit + "]";
	}
}
