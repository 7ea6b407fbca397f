package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * A service allowed to a contract for a period: row of table contract_service.
 */
public class ContractService
	implements Cloneable
{
	private int id;
	private int contractId;
	private int serviceId;
	/** title of the service, filled when the row is read together with the service directory */
	private String serviceTitle = "";
	private Date dateFrom;
	/** null - open period */
	private Date dateTo;
	private String comment = "";

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public int getContractID()
	{
		return contractId;
	}

	public void setContractID( int contractId )
	{
		this.contractId = contractId;
	}

	public int getServiceID()
	{
		return serviceId;
	}

	public void setServiceID( int serviceId )
	{
		this.serviceId = serviceId;
	}

	public String getServiceTitle()
	{
		return serviceTitle;
	}

	public void setServiceTitle( String serviceTitle )
	{
		this.serviceTitle = serviceTitle;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * A copy with its own date objects, so changing the copy's period leaves this one as it is.
	 */
	@Override
	public ContractService clone()
	{
		try
		{
			ContractService result = (ContractService)super.clone();
			result.dateFrom = dateFrom == null ? null : (Date)dateFrom.clone();
			result.dateTo = dateTo == null ? null : (Date)dateTo.clone();
			return result;
		}
		catch( CloneNotSupportedException e )
		{
			throw new InternalError( e );
		}
	}
}
