/*
 * A scheduled task that runs, one after another, the global scripts whose ids are listed in its
 * tids setting.
 */
package seltevo.billing.server.script.global.bean;

import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

//Класс для запуска задачи по времени

public class GlobalScriptTimer extends TaskBase {
	private String tids;

	@Override
	public String getDescription(){
		return new StringBuilder().append(defaultDescription).append("Задача выполнения глобальных скриптов по таймеру.").toString();
	}

	/**
	 * Проверка входящих переменных.
	 */
	@Override
	protected boolean initTask() {
		tids = taskSetup.get("tids", null);
		
		// Returns false when the tids setting is missing or blank.
		return(Utils.notBlankString(tids));
	}

	@Override
	protected void executeTask() {
		Connection con = setup.getDBConnectionFromPool();
		try {
			GlobalScriptManager gsm = new GlobalScriptManager(con);
			List<Integer> taskIds = Utils.stringToIntegerList(tids);
			
			// Scripts run in list order on this thread. Each run takes its own pooled connections,
			// so this connection only serves the script lookups.
			for(Integer id: taskIds)
				gsm.executeGlobalScript(id);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeConnection(con);
		}

	}

}
