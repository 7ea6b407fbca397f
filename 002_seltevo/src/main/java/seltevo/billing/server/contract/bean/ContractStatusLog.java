package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * One change of a contract's status: row of table contract_status_log. date - when the change was
 * made, date1..date2 - the period the status was set for (date2 null - open).
 */
public class ContractStatusLog
{
	private int contractId;
	private Date date;
	/** 0 - the system, -1 - the subscriber through the web */
	private int userId;
	private int status;
	private Date date1;
	private Date date2;
	private String comment = "";

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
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
