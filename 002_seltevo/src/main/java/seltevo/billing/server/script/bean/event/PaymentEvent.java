package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

/**
 * A payment was added to or changed on the contract (also a "fake" payment that only asks to
 * recheck the balance after a limit change).
 */
public class PaymentEvent
	extends Event
{
	private final Payment payment;

	public PaymentEvent( int userId, Payment payment )
	{
		super( 1, payment.getContractID(), userId );
		this.payment = payment;
	}

	public Payment getPayment()
	{
		return payment;
	}
}
