package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A pending change of a contract's balance limit (row of table contract_limit_period): on date the
 * limit is reduced by subSumm, undoing a temporary change of the limit by that amount.
 */
public class LimitChangeTask
{
	/** uid of the tasks the subscriber makes through the web */
	public static final int USER_CONTRACT = -1;

	private int id;
	private int contractId;
	private int userId;
	private Date date;
	private BigDecimal subSumm = BigDecimal.ZERO;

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

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public BigDecimal getSubSumm()
	{
		return subSumm;
	}

	public void setSubSumm( BigDecimal subSumm )
	{
		this.subSumm = subSumm;
	}

	/**
	 * True when the subscriber made the task through the web.
	 */
	public boolean isCreateByContract()
	{
		return userId == USER_CONTRACT;
	}
}
