package seltevo.billing.server.admin.eventbus.event;

/**
 * The scheduled tasks were changed; the scheduler reloads them.
 */
public class ScheduledTaskReloadEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;
}
