package seltevo.billing.server.contract.object.bean;

/**
 * Value of a flag parameter of an object.
 */
public class FlagParamValue
	extends ParamValue
{
	private boolean value;

	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}
}
