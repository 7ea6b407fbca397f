package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * A memo (service note) on a contract: row of table contract_comment. visibled - the subscriber
 * sees it in the web cabinet.
 */
public class ContractMemo
{
	/** 0 or below - a new memo */
	private int id;
	private int contractId;
	/** author; 0 - written by the system */
	private int userId;
	private String subject = "";
	private String comment = "";
	/** time of the last change */
	private Date time;
	private boolean visibled;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( Integer userId )
	{
		this.userId = userId != null ? userId : 0;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public boolean isVisibled()
	{
		return visibled;
	}

	public void setVisibled( boolean visibled )
	{
		this.visibled = visibled;
	}
}
