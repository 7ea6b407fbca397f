package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ContractObject;

/**
 * An object was added to the contract.
 */
public class ContractAddObjectEvent
	extends Event
{
	private final ContractObject object;

	public ContractAddObjectEvent( int userId, ContractObject object )
	{
		super( 16, object.getContractId(), userId );
		this.object = object;
	}

	public ContractObject getObject()
	{
		return object;
	}
}
