package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Charge;

/**
 * A charge was added to or changed on the contract.
 */
public class ChargeEvent
	extends Event
{
	private final Charge charge;

	public ChargeEvent( int userId, Charge charge )
	{
		super( 2, charge.getContractID(), userId );
		this.charge = charge;
	}

	public Charge getCharge()
	{
		return charge;
	}
}
