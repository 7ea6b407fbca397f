/*
 * Runs the scheduler process: the constructor sets up global configuration, the control port
 * manager, users and plugins, event handling through ServerEventProcessor, alarms and a fixed-size
 * thread pool, then starts this thread. The run loop wakes every 5 seconds, reloads task
 * definitions from the database when the day of year changes and, at each new minute, submits
 * every due task to the pool. The status field, changed from outside through setStatus, pauses the
 * loop when suspended and exits the JVM when finished. getStatusString reports the pool counters
 * together with cache and connection pool state.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.task.EventBusListener;
import seltevo.billing.server.task.TEProcessManager;
import seltevo.billing.server.task.TESocketManager;
import seltevo.billing.server.task.TaskRunProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.script.server.ScriptEventListener;
import ru.seltevo.bgbilling.kernel.task.server.TaskData;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;

/**
 * Главный класс модуля TaskExecutor.
 */
public class TaskExecuter extends Thread {
	private static final Logger log = Logger.getLogger(TaskExecuter.class);

	public static int STATUS_WORK = 0;
	public static int STATUS_SUSPENDED = 1;
	public static int STATUS_FINISHED = 2;

	/**
	 * Time of the last scan; null forces both a task reload and a scan on the first pass of run.
	 */
	private Calendar last_start_date = null;

	private final Setup setup; // настройки

	// task'и собраны в HashMap: ID таска -> данные таска
	private Map<Integer, TaskData> tasks = new HashMap<Integer, TaskData>();
	private int status = STATUS_WORK; // Текущий статус
	private Date startTime = new Date();

	private static final String THREAD_COUNT_KEY = "scheduler.periodic.thread.count";

	private ThreadPoolExecutor pool;

	private TaskRunProcessor proccesor = null;

	public TaskExecuter(int port) {

		LoggingPrintStream.assignToOutput();
		// Installed as the global Setup before anything else, since ServerEventProcessor reads its
		// settings through Setup.getSetup().
		setup = new Setup("data.data");		
		Setup.setSetup(setup);
		
		System.setProperty("java.protocol.handler.pkgs",
				"seltevo.billing.common.protocol");

		new TEProcessManager(this, port);

		if (log.isInfoEnabled()) {
			log.info("Start TaskExecuter");
		}

		// инициализация пользователей и плагинов
		init();

		EventProcessor.initProcessor(setup, false, new ServerEventProcessor());
		// the behaviour scripts get the events the tasks raise, as in Server
		ScriptEventListener.start(setup, false);

		proccesor = new TaskRunProcessor(setup);

		// Empties scheduled_periodic_run at each start, before the run loop can submit anything.
		clearCurrentPeriodic();

		setup.set("app.name", System.getProperty("app.name", "BGScheduler"));
		AlarmSender.initSender(setup);
		AlarmSender.registerAlarmTask(new DatabaseCheckTask());
		try {
			Utils.checkJava();
		} catch (BGException e) {
			AlarmSender
					.sendAlarm(
							new AlarmErrorMessage("bad.java",
									"Планировщик: неправильная Java",
									e.getMessage()),
							System.currentTimeMillis());
		}

		// Core and maximum size are both the configured count (default 5) with an unbounded queue,
		// so at most that many tasks run at once and the loop itself declines to submit when all
		// threads are busy.
		int schedulerThreadCount = setup.getInt(THREAD_COUNT_KEY, 5);

		pool = new ThreadPoolExecutor(schedulerThreadCount,
				schedulerThreadCount, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());

		// With scheduler.only.run nonzero the periodic loop never starts, but the event bus and
		// its listener are still set up below.
		if (setup.getInt("scheduler.only.run", 0) == 0)
			start();

		BillingEventBus.initBus(setup, true, true);
		BillingEventBus.addBusEventListener(new EventBusListener(this));
	}

	// инициализация пользователей и менеджера плагинов
	private void init() {
		Connection con = setup.getDBConnectionFromPool();
		try {
			UserMap.initUserMap(con);
			BGPluginManagerServer.getManager_2().init(con);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	public void run() {
		while (true) { // цикл проверки и запуска периодических задач
			try {

				// FINISHED exits the JVM; SUSPENDED matches neither branch, so the loop just
				// sleeps.
				if (status == STATUS_FINISHED) {
					finishTE(); // ЕСЛИ программу ОСТАНОВИЛИ
				}

				if (status == STATUS_WORK)
				// ЕСЛИ программа работает, т.е. статуе не STATUS_SUSPENDED и
				// не STATUS_FINISHED
				{
					// Both checks compare single calendar fields: the day-of-year check triggers
					// reloadTasks on the first pass after midnight, and the minute check triggers
					// a scan on the first pass in a new minute, e.g. last scan 10:15:58, now
					// 10:16:03.
					Calendar now = new GregorianCalendar(); // получаем текущую
					// дату

					if ((last_start_date == null)
							|| (now.get(Calendar.DAY_OF_YEAR) != last_start_date
									.get(Calendar.DAY_OF_YEAR)))
						// если это первый запуск программы, или прошел день,
						reloadTasks(); // перезагружаем task'и

					// ЕСЛИ это первый запуск программы, или прошла минута
					if ((last_start_date == null)
							|| (now.get(Calendar.MINUTE) != last_start_date
									.get(Calendar.MINUTE))) {
						// ПОИСК I ЗАПУСК TASK'ОВ, у которых подошло время
						if (log.isDebugEnabled()) {
							log.debug("Looking tasks");
						}

						Iterator<Integer> itr = tasks.keySet().iterator();
						while (itr.hasNext()) {
							try {
								TaskData td = tasks.get(itr.next());
								if (td.canWork(now)) // тест: пора ли стартовать
								// таск?
								{
									// When every pool thread is busy the task is not started this
									// minute; the alarm goes through AlarmSender.needAlarmSend
									// with its key and a 30000 ms interval, and continue skips
									// initTask and submission.
									if (pool.getActiveCount() == pool
											.getMaximumPoolSize()) {
										// message id
										String alarmKey = "scheduler.periodic.task.run.skip";
										long alarmTime = System
												.currentTimeMillis();

										if (AlarmSender.needAlarmSend(alarmKey,
												alarmTime, 30000)) {
											String message = "В рамках отведенного переменной scheduler.periodic.thread.count максимального числа одновременно запущенных потоков планировщик не смог запустить периодическую задачу с кодом "
													+ td.getTaskId()
													+ "."
													+ "\nНеобходимо выяснить причину медленного завершения периодических задач, запущенных ранее.";
											log.warn("task "
													+ td.getTaskId()
													+ " was  scipped!!!");
											AlarmSender.sendAlarm(
													new AlarmErrorMessage(
															alarmKey,
															"Не удалось запустить периодическую задачу",
															message),
													alarmTime);
										}
										continue;
									}

									// initTask receives the scan time and setup before getTask
									// hands the runnable to the pool.
									td.initTask(now, setup);
									StringBuffer msg = new StringBuffer(
											"Starting periodic task ID: ");
									msg.append(td.getTaskId());
									msg.append(" ");
									msg.append(td.getClassName());
									log.info(msg.toString());
									pool.execute(td.getTask());
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
						// Set even when tasks failed or were skipped, so a skipped task is not
						// retried within the same minute.
						last_start_date = now;
					}

				}
				sleep(5000); // слипаем на 5 сек
			} catch (Exception ex) {
				// Any exception is printed and the loop goes on; the loop itself ends only through
				// finishTE.
				ex.printStackTrace();
			}
		}
	}

	// чтение данных таска из БД
	public void reloadTasks() {
		log.info("TaskExecuter => reloadTasks()");
		Connection con = setup.getDBConnectionFromPool();
		PreparedStatement psSelect = null;
		ResultSet rs = null;
		try {
			String query = null;
			Date now = new Date();

			// Selects enabled tasks (status 1) whose date1 to date2 range covers today, with null
			// bounds open-ended, joined to their class name.
			query = "SELECT t1.id, t1.mm, t1.dm, t1.dw, t1.hh, t1.min, t1.prior, t2.class, t1.params"
					+ " FROM scheduled_tasks as t1, scheduled_class as t2"
					+ " WHERE "
					+ "( t1.date1 is null or t1.date1 <= ? ) && "
					+ "( t1.date2 is null or t1.date2 >= ? ) and t1.class_id = t2.id"
					+ " and t1.status = 1";

			psSelect = con.prepareStatement(query);
			psSelect.setDate(1, new java.sql.Date(now.getTime()));
			psSelect.setDate(2, new java.sql.Date(now.getTime()));
			rs = psSelect.executeQuery();

			// The map is cleared only after the query succeeded; if the query throws, the previous
			// tasks stay in use.
			tasks.clear();
			while (rs.next()) {
				Integer task_id = new Integer(rs.getInt(1));
				// Passes columns mm, dm, hh, dw, min in that order, which is result columns 2, 3,
				// 5, 4, 6.
				TaskData td = new TaskData(rs.getInt(2), rs.getInt(3),
						rs.getInt(5), rs.getInt(4), rs.getLong(6));
				td.setClassName(rs.getString(8));
				td.setPriority(rs.getInt(7));
				td.setTaskId(rs.getInt(1));
				td.setParams(rs.getString(9));
				tasks.put(task_id, td);
				log.info("Task: " + rs.getString(8));
			}
			rs.close();
			psSelect.close();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (psSelect != null)
					psSelect.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			ServerUtils.closeConnection(con);
		}
	}

	private void clearCurrentPeriodic() {
		Connection con = setup.getDBConnectionFromPool();
		try {
			PreparedStatement ps = con
					.prepareStatement("DELETE FROM scheduled_periodic_run");
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	private void finishTE() {
		log.info("Finishing TaskExecuter");
		System.exit(0); // Завершаем java машину с кодом "0"
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		status = value;
		log.info("TaskExecuter => setStatus() : " + status);
	}

	public String getStatusString() {
		StringBuffer result = new StringBuffer(50);

		result.append("TaskExecuter");
		// Any status other than WORK or SUSPENDED prints "undef", including FINISHED.
		result.append((status == STATUS_WORK) ? " working"
				: ((status == STATUS_SUSPENDED) ? " suspend" : " undef"));
		result.append("\n");
		result.append(ServerUtils.uptimeStatus(startTime));
		result.append("\n");
		result.append(Utils.memoryStatus());
		result.append("\n");
		result.append("Trees in cache: "
				+ TariffTreesCache.getCache().getCacheStatus());
		result.append("\n");
		result.append("Periodic tasks executed: "
				+ pool.getCompletedTaskCount() + "; ");
		result.append("active: " + pool.getActiveCount());
		result.append("\n");
		if (proccesor != null) {
			result.append(proccesor.getStatusString());
		}
		result.append(setup.getPoolStatus());
		result.append("\n");

		return result.toString();
	}

	public void setDebug(boolean value) {
		// Changes only this class's logger, not the "script" logger used by ServerEventProcessor.
		log.setLevel(value ? Level.DEBUG : Level.INFO);
	}

	public static void main(String[] args) {
		NestedContext.push("scheduler");
		// Pushes the "scheduler" logging context, then hands the command-line arguments to
		// TESocketManager.
		new TESocketManager(args);
	}

	public static void exit() {
		// Reuses main with the single argument -estop.
		String[] params = { "-estop" };
		main(params);
	}

}
