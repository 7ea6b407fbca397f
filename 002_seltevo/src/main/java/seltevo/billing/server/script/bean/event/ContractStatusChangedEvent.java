package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractStatus;

/**
 * The status in force for the contract changed.
 */
public class ContractStatusChangedEvent
	extends Event
{
	private final ContractStatus status;

	public ContractStatusChangedEvent( ContractStatus status )
	{
		super( 4, status.getContractId(), 0 );
		this.status = status;
	}

	public ContractStatus getStatus()
	{
		return status;
	}
}
