package seltevo.billing.server.contract.object.bean;

/**
 * Value of a text parameter of an object.
 */
public class TextParamValue
	extends ParamValue
{
	private String value = "";

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
