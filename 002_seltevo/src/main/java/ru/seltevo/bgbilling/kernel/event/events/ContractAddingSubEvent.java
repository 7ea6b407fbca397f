package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.Contract;

/**
 * A contract is about to become a sub-contract of another; a listener forbids it by setting an
 * error. The sub-contract is null while it is still being created.
 */
public class ContractAddingSubEvent
{
	private final int userId;
	private final Contract superContract;
	private final Contract subContract;
	private String error;

	public ContractAddingSubEvent( int userId, Contract superContract, Contract subContract )
	{
		this.userId = userId;
		this.superContract = superContract;
		this.subContract = subContract;
	}

	public int getUserId()
	{
		return userId;
	}

	public Contract getSuperContract()
	{
		return superContract;
	}

	public Contract getSubContract()
	{
		return subContract;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
