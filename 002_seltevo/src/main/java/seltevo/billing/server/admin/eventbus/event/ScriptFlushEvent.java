package seltevo.billing.server.admin.eventbus.event;

/**
 * Script functions were changed or deleted; compiled scripts kept in memory must be dropped.
 */
public class ScriptFlushEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;
}
