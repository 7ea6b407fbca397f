/*
 * Scheduled task that runs the limit restoring steps of LimitManager for the operating time over
 * one pooled connection, which is closed when the run ends.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class LimitRestorer extends TaskBase {
	
	public static void main(String[] args) {
		Setup sd = new Setup("data.data");
		LimitRestorer lr = new LimitRestorer();
		lr.setExecutingTime(new GregorianCalendar());
		// Runs one pass by hand from a local settings file with no task parameters.
		lr.initTask(sd, 1, "");
		lr.executeTask();
	}
	
	@Override
	public String getDescription() {
		return defaultDescription + "Задача восстановления лимитов.";
	}

	@Override
	protected boolean initTask() {
		return true;
	}

	@Override
	protected void executeTask() {
		Connection con = setup.getDBConnectionFromPool();
		try {
			LimitManager lm = new LimitManager(con);
			ContractManager cm = new ContractManager(con);
			
			// Initialisation runs first with the operating time itself; execution then gets its
			// own copy of it, so any change it makes to that calendar does not reach the task's
			// value.
			lm.initRestoreLimitTask(getOperatingTime());
			lm.executeRestoreLimitTask((Calendar) getOperatingTime().clone(), cm);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

}
