package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ContractObject;

/**
 * An object was deleted from the contract.
 */
public class ContractDeleteObjectEvent
	extends Event
{
	private final ContractObject object;

	public ContractDeleteObjectEvent( int userId, ContractObject object )
	{
		super( 18, object.getContractId(), userId );
		this.object = object;
	}

	public ContractObject getObject()
	{
		return object;
	}
}
