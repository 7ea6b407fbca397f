package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A charge on a contract: row of table contract_charge.
 */
public class Charge
{
	/** -1 - a new charge, not stored yet */
	private int id = -1;
	private int contractId;
	private Date date;
	private int chargeTypeId;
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

	public Date getChargeDate()
	{
		return date;
	}

	public void setChargeDate( Date date )
	{
		this.date = date;
	}

	public int getChargeTypeID()
	{
		return chargeTypeId;
	}

	public void setChargeTypeID( int chargeTypeId )
	{
		this.chargeTypeId = chargeTypeId;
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
