/*
 * Lists every global script as a table row of id and title, in title order.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

//Загрузка и генерация списка глобальных скриптов

public class ActionGlobalScriptTable extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException, BGException
	{	
		GlobalScriptManager gsm = new GlobalScriptManager(con);
		// getScripts swallows SQL errors and returns what it read so far. A failure therefore
		// gives an empty or partial table, not an error reply.
		List<GlobalScript> scriptList = gsm.getScripts();
		
		//формируем xml-ответ со списком скриптов
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
	
		for(GlobalScript gs: scriptList) {
			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf( gs.getId()) );
			row.setAttribute("title", gs.getTitle());
		}
	}
}
