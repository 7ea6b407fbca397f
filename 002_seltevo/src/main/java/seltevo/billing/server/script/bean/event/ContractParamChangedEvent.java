package seltevo.billing.server.script.bean.event;

/**
 * A contract parameter was changed. The value is of the parameter's type (text, flag, date,
 * list value id, address, phones ...), null when the parameter was removed.
 */
public class ContractParamChangedEvent
	extends Event
{
	private final int paramId;
	private final Object value;

	public ContractParamChangedEvent( int userId, int cid, int paramId, Object value )
	{
		super( 5, cid, userId );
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
