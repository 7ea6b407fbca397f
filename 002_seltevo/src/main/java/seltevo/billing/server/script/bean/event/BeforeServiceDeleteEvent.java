package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractService;

/**
 * A service period of the contract is about to be deleted.
 */
public class BeforeServiceDeleteEvent
	extends Event
{
	private final ContractService contractService;

	public BeforeServiceDeleteEvent( int userId, ContractService contractService )
	{
		super( 12, contractService.getContractID(), userId );
		this.contractService = contractService;
	}

	public ContractService getContractService()
	{
		return contractService;
	}
}
