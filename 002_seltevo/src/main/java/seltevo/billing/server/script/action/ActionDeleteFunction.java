/*
 * Deletes the script function named by the id parameter, then clears the script machine cache and
 * announces the flush on the billing event bus. The flush comes after the delete, so a cache
 * rebuilt afterwards reads the changed table.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.SQLException;

public class ActionDeleteFunction
	extends ActionBase
{
	@Override
	public void doAction()
		throws
		SQLException,
		BGException
	{
		int id = getIntParameter("id", -1);

		FunctionManager fm = new FunctionManager(con);

		fm.deleteFunction(id);

		ScriptMachineManager.getManager().flushCache();
		BillingEventBus.publish(new ScriptFlushEvent());
	}
}
