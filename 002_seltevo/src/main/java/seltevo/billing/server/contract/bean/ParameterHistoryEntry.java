package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * One change of a parameter value: the value set (null - the value was removed), who set it and
 * when.
 */
public class ParameterHistoryEntry
{
	private String value;
	private String user = "";
	private Date date;

	public ParameterHistoryEntry()
	{
	}

	public ParameterHistoryEntry( Date date, String user, String value )
	{
		this.date = date;
		this.user = user;
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser( String user )
	{
		this.user = user;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}
}
