package seltevo.billing.server.script.bean.event;

/**
 * Given to the validation script of a text parameter; the script rejects the value by setting an
 * error.
 */
public class ValidateTextParamEvent
	extends Event
{
	private final String value;

	public ValidateTextParamEvent( int cid, String value )
	{
		super( 32, cid, 0 );
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
