package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ParamValue;

/**
 * A parameter of a contract object is about to be changed; a handler forbids the change by
 * setting an error.
 */
public class ContractObjectParameterBeforeUpdateEvent
	extends Event
{
	private final int paramId;
	private final ParamValue paramValue;

	public ContractObjectParameterBeforeUpdateEvent( int userId, int cid, int paramId, ParamValue paramValue )
	{
		super( 19, cid, userId );
		this.paramId = paramId;
		this.paramValue = paramValue;
	}

	public int getParamId()
	{
		return paramId;
	}

	public ParamValue getParamValue()
	{
		return paramValue;
	}
}
