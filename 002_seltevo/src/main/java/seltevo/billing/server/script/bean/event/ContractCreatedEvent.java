package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Contract;

/**
 * A contract was created from a pattern.
 */
public class ContractCreatedEvent
	extends Event
{
	private final Contract contract;
	private final int patternId;

	public ContractCreatedEvent( Contract contract, int userId, int patternId )
	{
		super( 14, contract.getId(), userId );
		this.contract = contract;
		this.patternId = patternId;
	}

	public Contract getContract()
	{
		return contract;
	}

	public int getPatternId()
	{
		return patternId;
	}
}
