package seltevo.billing.server.tariff.action.base;

/**
 * Base of the tariff plan and tariff tree actions; they need nothing beyond the common action base.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
