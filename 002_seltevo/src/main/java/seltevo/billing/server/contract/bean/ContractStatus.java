package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * One period of a contract status (a row of contract_status). A null date to means open-ended.
 */
public class ContractStatus
	implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** Status codes: active, connecting, disconnected, closed, suspended. */
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_CLOSED = 3;
	public static final int STATUS_SUSPENDED = 4;

	private int id = 0;
	private int contractId = 0;
	private int status = STATUS_ACTIVE;
	private Date fromDate;
	private Date toDate;
	private String comment = "";

	public static String statusToString( int status )
	{
		switch( status )
		{
			case STATUS_ACTIVE:
				return "активен";
			case STATUS_CONNECTING:
				return "в подключении";
			case STATUS_DISCONNECTED:
				return "отключен";
			case STATUS_CLOSED:
				return "закрыт";
			case STATUS_SUSPENDED:
				return "приостановлен";
			default:
				return String.valueOf( status );
		}
	}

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

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate( Date fromDate )
	{
		this.fromDate = fromDate;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.fromDate = dateFrom;
	}

	public Date getToDate()
	{
		return toDate;
	}

	public void setToDate( Date toDate )
	{
		this.toDate = toDate;
	}

	public void setDateTo( Date dateTo )
	{
		this.toDate = dateTo;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@Override
	public ContractStatus clone()
	{
		try
		{
			ContractStatus result = (ContractStatus)super.clone();
			result.fromDate = fromDate != null ? (Date)fromDate.clone() : null;
			result.toDate = toDate != null ? (Date)toDate.clone() : null;
			return result;
		}
		catch( CloneNotSupportedException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
