package seltevo.billing.server.contract.tariff.action.base;

/**
 * Base of the personal tariff actions; they need nothing beyond the common action base.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
