package seltevo.billing.server.contract.object.bean;

/**
 * Value of a list parameter of an object: the id of the chosen list value (ListValue), 0 - not set.
 */
public class ListParamValue
	extends ParamValue
{
	private int value;

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
