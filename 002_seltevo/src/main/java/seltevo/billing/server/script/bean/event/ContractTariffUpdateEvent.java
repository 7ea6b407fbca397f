package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractTariff;

/**
 * A tariff plan binding of the contract was added (isAdd) or changed.
 */
public class ContractTariffUpdateEvent
	extends Event
{
	private final ContractTariff contractTariff;
	private final boolean add;

	public ContractTariffUpdateEvent( int userId, int cid, ContractTariff contractTariff, boolean isAdd )
	{
		super( 7, cid, userId );
		this.contractTariff = contractTariff;
		this.add = isAdd;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public boolean isAdd()
	{
		return add;
	}
}
