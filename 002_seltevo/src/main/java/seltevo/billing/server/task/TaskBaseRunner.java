package seltevo.billing.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/* TaskBaseRunner
 * класс обёртка над заданиями, нужна для асинхонрного выполнения
 */
public class TaskBaseRunner extends RunTask
{
	private int taskId = 0;
	private Date dt = null;
	private String className = null;
	private String params = null;

	/**
	 * Создаёт обёртку для задания
	 * @param className - класс-наследник task.server.taskBase
	 * @param dt дата запуска
	 * @param taskId идентификатор задания
	 * @param params параметры задания
	 * @throws Exception класс задания пустой или параметры неверные
	 */
	public TaskBaseRunner(String className, Date dt, int taskId, String params ) throws Exception
	{
		this.taskId = taskId;
		this.dt = dt;
		this.className = className;
		this.params = params;
		// Null class name, params or date is rejected; taskId is not checked, and empty params
		// pass.
		if (this.className == null || this.params == null || this.dt == null) {
			throw new Exception("error param");
		}
    }

    @Override
	public String getDescription()
	{
		try {
			// Each call builds a new task instance, so getDescription and executeTask never share
			// one.
			ru.seltevo.bgbilling.kernel.task.server.TaskBase task = (ru.seltevo.bgbilling.kernel.task.server.TaskBase) Class.forName( className ).newInstance();
			if ( task == null ) return null;
			Calendar time = new GregorianCalendar();
			time.setTime(dt);
			task.setExecutingTime(time);
			// Uses the global Setup, while executeTask passes the setup field given to this
			// runner.
			task.initTask(Setup.getSetup(), taskId, params);
			return task.getDescription();
		} catch(Exception e) {}
		// Any failure loading, creating or initialising the task yields null instead of an
		// exception.
		return null;
	}

	/**
	 * запуск задания
	 */
    @Override
	public void executeTask()
	{
		try
		{
			ru.seltevo.bgbilling.kernel.task.server.TaskBase task = (ru.seltevo.bgbilling.kernel.task.server.TaskBase) Class.forName( className ).newInstance();
			if ( task != null )
			{
				// Logs under the task's own class so its messages go to that class's logger.
				log = Logger.getLogger(Class.forName(className));

				Calendar time = new GregorianCalendar();
				time.setTime(dt);
				task.setExecutingTime(time);
				task.initTask(setup, taskId, params);
				long start = System.currentTimeMillis();
				log.info("start task id => "+taskId+" at time "+ TimeUtils.format(dt,"dd.MM.yyyy HH"));
				task.startTask();
				long end = System.currentTimeMillis();
				// Integer division drops the remainder: a 2999 ms run is reported as 2 seconds.
				log.info("task time : "+TimeUtils.formatDeltaTime( ( end-start )/1000 ) );
			} else {
				log.error("task is null");
			}
		}
		catch( Exception ex )
		{
			// Errors are logged and swallowed, so they do not leave the pool thread.
			log.error( ex );
		}
	}

	/**
	 * имя класса делаем toString()
	 * @return имя класса задания
	 */
    @Override
	public String toString()
	{
		return className;
	}

}
