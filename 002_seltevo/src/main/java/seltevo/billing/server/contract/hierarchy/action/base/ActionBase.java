package seltevo.billing.server.contract.hierarchy.action.base;

/**
 * Base of the contract hierarchy (super and sub contracts) actions; they need nothing beyond the common action base.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
