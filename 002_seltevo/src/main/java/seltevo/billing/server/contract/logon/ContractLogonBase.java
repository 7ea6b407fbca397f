package seltevo.billing.server.contract.logon;

import java.sql.Timestamp;

/**
 * Common part of the web logon records of a contract: who (contract), from where and when.
 */
public abstract class ContractLogonBase
{
	private int contractId;
	/** filled only when the record is read together with the contract */
	private String contractTitle;
	private String remoteIP;
	private Timestamp dateTime;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getRemoteIP()
	{
		return remoteIP;
	}

	public void setRemoteIP( String remoteIP )
	{
		this.remoteIP = remoteIP;
	}

	public Timestamp getDateTime()
	{
		return dateTime;
	}

	public void setDateTime( Timestamp dateTime )
	{
		this.dateTime = dateTime;
	}
}
