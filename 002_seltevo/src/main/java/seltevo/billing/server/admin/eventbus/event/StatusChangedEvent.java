package seltevo.billing.server.admin.eventbus.event;

/**
 * The status in force for the contract changed to status.
 */
public class StatusChangedEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;

	private final int contractId;
	private final int status;

	public StatusChangedEvent( int contractId, int status )
	{
		this.contractId = contractId;
		this.status = status;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getStatus()
	{
		return status;
	}

	@Override
	public String toString()
	{
		return super.toString() + "[cid=" + contractId + ", status=" + status + "]";
	}
}
