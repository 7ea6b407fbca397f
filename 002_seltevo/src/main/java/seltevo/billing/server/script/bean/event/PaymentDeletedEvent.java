package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

/**
 * A payment of the contract was deleted; the event carries the payment as it was.
 */
public class PaymentDeletedEvent
	extends Event
{
	private final Payment payment;

	public PaymentDeletedEvent( int userId, Payment payment )
	{
		super( 13, payment.getContractID(), userId );
		this.payment = payment;
	}

	public Payment getPayment()
	{
		return payment;
	}
}
