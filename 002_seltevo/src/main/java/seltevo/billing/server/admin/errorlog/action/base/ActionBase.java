/*
 * Error-log actions extend the general admin action base, and here doAction is declared abstract
 * again so every subclass must implement it.
 */
package seltevo.billing.server.admin.errorlog.action.base;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

public abstract class ActionBase extends seltevo.billing.server.admin.action.base.ActionBase 
{
	@Override
	public abstract void doAction() throws SQLException, BGException;
}
