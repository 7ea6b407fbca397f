/*
 * Returns every script from ScriptManager as a list under the root node, built by the base class
 * buildList.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.SQLException;

/**
 * Получение списка всех скриптов.
 */
public class ActionScriptList
	extends ActionBase
{
	@Override
	public void doAction()
		throws
		SQLException,
		BGException
	{
		buildList(rootNode, new ScriptManager(con).getScriptList());
	}
}
