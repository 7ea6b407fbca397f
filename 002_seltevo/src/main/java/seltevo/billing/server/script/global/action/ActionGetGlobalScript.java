/*
 * Loads one global script by id into the reply. A positive revision parameter gives only its
 * revision properties; otherwise the reply holds the title, code, author id and revision time.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.XMLUtils;

//Загрузка информации по глобальному скрипту

public class ActionGetGlobalScript extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException 
	{
		int id = getIntParameter("id", -1);
		boolean onlyRevision = getIntParameter("revision", -1) > 0;//если клиент запросил ревизию, то выводим только свойства ревизии

		//если ид не указан, или указан неверно
		if(id < 0) 
			throw new BGIllegalArgumentException();

		GlobalScriptManager gsm = new GlobalScriptManager(con);

		if(onlyRevision)
			XMLUtils.marshal(gsm.getRevisionProperties(id), rootNode);
		else {
			GlobalScript gs = gsm.getScriptByID(id);
			// getScriptByID returns null both for an unknown id and after a swallowed SQL error,
			// so both cases become an illegal-argument error.
			if(gs == null)
				throw new BGIllegalArgumentException();
			Element script = createElement(rootNode, "script");
			script.setAttribute("title", gs.getTitle());
			script.setAttribute("code", gs.getScript());
			script.setAttribute("userId", String.valueOf(gs.getUserId()));
			// The revision time goes out as year-month-day hours:minutes:seconds text.
			script.setAttribute("timeRevision", TimeUtils.format(gs.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
		}
	}
}
