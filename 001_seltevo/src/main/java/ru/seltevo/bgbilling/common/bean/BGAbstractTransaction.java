package ru.seltevo.bgbilling.common.bean;

/**
 * Base of the transaction beans (payments and the like) listed in transaction panels; each
 * belongs to a contract.
 */
public abstract class BGAbstractTransaction
{
	protected int contractId;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}
}
