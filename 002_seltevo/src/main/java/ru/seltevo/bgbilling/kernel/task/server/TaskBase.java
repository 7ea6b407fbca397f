package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * A task of the scheduler. It is created by class name, given its run time
 * (setExecutingTime), then initTask(setup, id, params) reads its parameters (key=value lines of
 * scheduled_tasks.params) and startTask() runs it.
 */
public abstract class TaskBase
{
	protected Logger log = Logger.getLogger( getClass() );

	protected Setup setup;

	/** The task's own parameters. */
	protected Preferences taskSetup = new Preferences();

	/** Prefix of every description: the task id and run time. */
	protected String defaultDescription = "";

	protected int taskId;

	private Calendar executingTime = new GregorianCalendar();

	private boolean initialized = false;

	/**
	 * Short description of the task and its parameters, shown in the scheduler queue.
	 */
	public abstract String getDescription();

	/**
	 * Reads taskSetup; false when the parameters don't let the task run.
	 */
	protected abstract boolean initTask();

	protected abstract void executeTask();

	public void setExecutingTime( Calendar time )
	{
		executingTime = time;
	}

	/**
	 * The time the task runs for.
	 */
	public Calendar getOperatingTime()
	{
		return executingTime;
	}

	public int getTaskId()
	{
		return taskId;
	}

	/**
	 * Takes the settings, the task id and its parameters, then lets the task read them.
	 */
	public boolean initTask( Setup setup, int taskId, String params )
	{
		this.setup = setup;
		this.taskId = taskId;
		this.taskSetup = new Preferences( params, "\n" );
		this.defaultDescription = "Задание " + taskId + " на " + TimeUtils.format( executingTime, "dd.MM.yyyy HH:mm" ) + ". ";
		initialized = initTask();
		return initialized;
	}

	/**
	 * Runs the task if initTask accepted its parameters.
	 */
	public void startTask()
	{
		if( !initialized )
		{
			log.error( "Task " + taskId + " not started: initialization failed" );
			return;
		}
		executeTask();
	}
}
