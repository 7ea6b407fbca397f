package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * A number resource; the contract and reserve fields are filled by the listings that join the
 * current use.
 */
public class NumberResource
	extends ResourceManager.Resource
{
	private String number;
	private String contractTitle;
	private String contractComment;
	private Date dateReserve;
	private String reserveComment;

	public String getNumber()
	{
		return number;
	}

	public void setNumber( String number )
	{
		this.number = number;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getReserveComment()
	{
		return reserveComment;
	}

	public void setReserveComment( String reserveComment )
	{
		this.reserveComment = reserveComment;
	}
}
