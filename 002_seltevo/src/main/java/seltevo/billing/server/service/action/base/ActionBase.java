package seltevo.billing.server.service.action.base;

/**
 * Base of the module and service actions; they need nothing beyond the common action base.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
