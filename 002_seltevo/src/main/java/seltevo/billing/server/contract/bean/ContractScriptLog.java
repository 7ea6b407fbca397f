package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * One report of a contract script run: the contract, when, a title and the text the script wrote.
 */
public class ContractScriptLog
{
	private int cid;
	private Date time;
	private String title;
	private String data;

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
