package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractService;

/**
 * A service period of the contract was added or changed.
 */
public class ServiceUpdateEvent
	extends Event
{
	private final ContractService contractService;

	public ServiceUpdateEvent( int userId, ContractService contractService )
	{
		super( 11, contractService.getContractID(), userId );
		this.contractService = contractService;
	}

	public ContractService getContractService()
	{
		return contractService;
	}
}
