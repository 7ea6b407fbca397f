package seltevo.billing.server.script.bean.event;

/**
 * A tariff plan binding of the contract was deleted.
 */
public class ContractTariffDeleteEvent
	extends Event
{
	private final int contractTariffId;

	public ContractTariffDeleteEvent( int userId, int cid, int contractTariffId )
	{
		super( 8, cid, userId );
		this.contractTariffId = contractTariffId;
	}

	public int getContractTariffId()
	{
		return contractTariffId;
	}
}
