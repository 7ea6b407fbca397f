package seltevo.billing.server.script.bean.event;

/**
 * A contract parameter is about to be changed; a handler forbids the change by setting an error.
 */
public class ContractParamBeforeChangeEvent
	extends Event
{
	private final int paramId;
	private final Object value;

	public ContractParamBeforeChangeEvent( int userId, int cid, int paramId, Object value )
	{
		super( 6, cid, userId );
		this.paramId = paramId;
		this.value = value;
	}

	public int getParamId()
	{
		return paramId;
	}

	public Object getValue()
	{
		return value;
	}
}
