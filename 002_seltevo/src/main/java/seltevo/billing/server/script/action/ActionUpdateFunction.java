/*
 * Saves, or only checks, a script function sent by the client. It takes id, title, event type ids,
 * code and owning script from the request, and the current user as author.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionUpdateFunction
	extends ActionBase
{
	@Override
	public void doAction()
		throws
		SQLException,
		BGException
	{
		String id = getParameter("id");
		String title = getParameter("title");
		String eventTypes = getParameter("event_types", "");
		String code = getParameter("code", "");
		int scriptId = getIntParameter("script_id", -1);
		boolean onlyValidate = getIntParameter("validate", -1) > 0;

		// id must be present, title non-empty and script_id at least 0, or the request is
		// rejected; event_types and code default to empty.
		if (id != null && !isEmptyString(title) && scriptId >= 0)
		{
			Function f = new Function();
			f.setScriptId(scriptId);
			f.setTitle(title);
			f.setEventTypeIdList(Utils.stringToList(eventTypes));
			f.setScript(code);
			f.setUserId(userID);

			// When validate is above zero the script is only checked; nothing is stored, flushed
			// or published.
			if (onlyValidate)
				validateScript(f);
			else
			{
				FunctionManager fm = new FunctionManager(con);

				fm.updateFunction(id, f);

				ScriptMachineManager.getManager().flushCache();

				BillingEventBus.publish(new ScriptFlushEvent());

				// публикация события изменения функции
				try
				{
					// A failed publish is only logged, so the saved change, the flush and the
					// revision reply still stand.
					EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(f.getId()));
				} catch (BGException e)
				{
					log.error(e.getMessage(), e);
				}

				// The reply is the revision taken from the function object after the update.
				XMLUtils.marshal(f.getRevision(), rootNode);
			}
		}
		else
			throw new BGIllegalArgumentException();
	}
}
