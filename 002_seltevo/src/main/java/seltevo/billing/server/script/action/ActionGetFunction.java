/*
 * Returns one function by id. When revision is above zero, only its revision properties are
 * marshalled. Otherwise the reply is a function element holding title, event type ids, user id and
 * revision time, with the script split into lines under code.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Получение описателя функции.
 */
public class ActionGetFunction
	extends ActionBase
{
	@Override
	public void doAction()
		throws
		SQLException,
		BGException
	{
		int id = getIntParameter("id", -1);
		boolean onlyRevision = getIntParameter("revision", -1) > 0;

		// A missing id defaults to -1 and is rejected here.
		if (id < 0)
			throw new BGIllegalArgumentException();

		FunctionManager fm = new FunctionManager(con);

		if (onlyRevision)
			XMLUtils.marshal(fm.getRevisionProperties(id), rootNode);
		else
		{
			Function f = fm.getFunctionByID(id);

			// An unknown id adds nothing, so the reply carries no function element.
			if (f != null)
			{
				Element funcEl = createElement(rootNode, "function");
				funcEl.setAttribute("title", f.getTitle());
				funcEl.setAttribute("event_types", Utils.listToString(f.getEventTypeIdList()));
				funcEl.setAttribute("userId", String.valueOf(f.getUserId()));
				funcEl.setAttribute("timeRevision", TimeUtils.format(f.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
				Element code = createElement(funcEl, "code");
				stringToLines(code, f.getScript());
			}
		}
	}
}
