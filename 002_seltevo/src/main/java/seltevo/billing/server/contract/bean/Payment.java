package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment to a contract: row of table contract_payment.
 */
public class Payment
{
	private int id;
	private int contractId;
	private Date date;
	private int paymentTypeId;
	private int userId;
	private BigDecimal summa = BigDecimal.ZERO;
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

	public Date getPaymentDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getPaymentTypeID()
	{
		return paymentTypeId;
	}

	public void setPaymentTypeID( int paymentTypeId )
	{
		this.paymentTypeId = paymentTypeId;
	}

	public int getUserID()
	{
		return userId;
	}

	public void setUserID( int userId )
	{
		this.userId = userId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma( BigDecimal summa )
	{
		this.summa = summa;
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
