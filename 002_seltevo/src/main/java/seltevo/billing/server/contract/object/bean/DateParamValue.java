package seltevo.billing.server.contract.object.bean;

import java.util.Calendar;

/**
 * Value of a date parameter of an object; null - no date.
 */
public class DateParamValue
	extends ParamValue
{
	private Calendar value;

	public Calendar getValue()
	{
		return value;
	}

	public void setValue( Calendar value )
	{
		this.value = value;
	}
}
