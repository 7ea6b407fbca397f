package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ContractObject;

/**
 * An object was changed on the contract.
 */
public class ContractUpdateObjectEvent
	extends Event
{
	private final ContractObject object;

	public ContractUpdateObjectEvent( int userId, ContractObject object )
	{
		super( 17, object.getContractId(), userId );
		this.object = object;
	}

	public ContractObject getObject()
	{
		return object;
	}
}
