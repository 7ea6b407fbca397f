package seltevo.billing.server.admin.eventbus.event;

import java.io.Serializable;

/**
 * An event of the billing bus. Events travel between the billing programs serialized, so they
 * hold only plain values.
 */
public abstract class BillingBusEvent
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
