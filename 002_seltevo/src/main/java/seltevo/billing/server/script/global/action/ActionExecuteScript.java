/*
 * Runs a stored global script by id. In debug mode it runs inline and returns its report;
 * otherwise it runs on a new background thread.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

//выполнение скрипта (запуск)

public class ActionExecuteScript extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException, BGException {
		final int id = getIntParameter("id", -1);
		boolean isDebug = getBooleanParameter("debug", false);

		if(id < 0) 
			throw new BGIllegalArgumentException();

		// Debug runs on the request's connection. The report text from executeGlobalScript goes
		// into the log attribute, or null if the run failed outside the script.
		if(isDebug) {
			GlobalScriptManager gsm = new GlobalScriptManager(con);
			String log = (String) gsm.executeGlobalScript(id);
			rootNode.setAttribute("log", log);
			
		} else {
			Runnable execute = new Runnable() {
				@Override
				public void run() {
					// The thread borrows its own pooled connection and closes it in finally, even
					// if the run throws.
					Connection con = setup.getDBConnectionFromPool();
					try {
						GlobalScriptManager gsm = new GlobalScriptManager(con);
						gsm.executeGlobalScript(id);
					} finally {
						ServerUtils.closeConnection(con);
					}
				}
			};

			// The action returns without waiting, so the reply carries no result.
			new Thread(execute).start();
		}
	}

}
