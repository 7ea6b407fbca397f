package seltevo.billing.server.admin.eventbus.event;

/**
 * The service periods of the contract were changed.
 */
public class ServicesChangedEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;

	private final int contractId;

	public ServicesChangedEvent( int contractId )
	{
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}

	@Override
	public String toString()
	{
		return super.toString() + "[cid=" + contractId + "]";
	}
}
