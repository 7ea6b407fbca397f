package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

/**
 * An object moves from the contract to the contract cidTo; the modules that keep data of the
 * object move it too.
 */
public class ObjectMoveEvent
	extends Event
{
	private final int objectId;
	private final int contractIdTo;

	public ObjectMoveEvent( int userId, int cid, int objectId, int contractIdTo )
	{
		super( 35, cid, userId );
		this.objectId = objectId;
		this.contractIdTo = contractIdTo;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public int getContractIdTo()
	{
		return contractIdTo;
	}
}
