package ru.seltevo.bgbilling.kernel.contract.model;

/**
 * One phone number of a contract's phone parameter, with its format and comment.
 */
public class PhoneParamItem
{
	private String phone;
	private String format;
	private String comment;

	public String getPhone()
	{
		return phone;
	}

	public void setPhone( String phone )
	{
		this.phone = phone;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat( String format )
	{
		this.format = format;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
