package ru.seltevo.bgbilling.kernel.event;

import seltevo.billing.common.BGException;

/**
 * Receives the events of type T fired through EventProcessor.
 */
public interface EventListener<T>
{
	public void notify( T event, EventListenerContext context )
		throws BGException;
}
