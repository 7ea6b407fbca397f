package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ParamValue;

/**
 * A parameter of a contract object was changed.
 */
public class ContractObjectParameterUpdateEvent
	extends Event
{
	private final ParamValue paramValue;

	public ContractObjectParameterUpdateEvent( int userId, int cid, ParamValue paramValue )
	{
		super( 20, cid, userId );
		this.paramValue = paramValue;
	}

	public ParamValue getParamValue()
	{
		return paramValue;
	}
}
