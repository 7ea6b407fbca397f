package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractCard;

import java.util.List;

/**
 * Passes the contract cards offered for printing (from the contractcard.N settings) to the
 * handlers, which may add, remove or rename them in the list.
 */
public class GetContractCardsList
	extends Event
{
	private final List<ContractCard> cards;

	public GetContractCardsList( int userId, int cid, List<ContractCard> cards )
	{
		super( 30, cid, userId );
		this.cards = cards;
	}

	public List<ContractCard> getCards()
	{
		return cards;
	}
}
