package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;

public class ActionScriptLibraryDelete
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		new ScriptLibraryManager( con ).delete( getIntParameter( "id", -1 ) );
	}
}
