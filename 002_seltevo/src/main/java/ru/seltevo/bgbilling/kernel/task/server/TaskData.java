package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A periodic task as the scheduler keeps it: its schedule, class, priority and parameters. The
 * schedule fields are bit masks (as packed by Utils.packValues): months 1-12, days of month 1-31
 * and days of week 1-7 (Monday = 1) from bit 0 for 1; hours 0-23 and minutes 0-59 from bit 0 for
 * 0. An empty mask (0) means any value.
 */
public class TaskData
{
	private static final Logger log = Logger.getLogger( TaskData.class );

	private final long month;
	private final long day;
	private final long hour;
	private final long dayOfWeek;
	private final long min;

	private String className;
	private int priority = 1;
	private int taskId;
	private String params;

	private Runnable task;

	public TaskData( int month, int day, int hour, int dayOfWeek, long min )
	{
		this.month = month & 0xFFFFFFFFL;
		this.day = day & 0xFFFFFFFFL;
		this.hour = hour & 0xFFFFFFFFL;
		this.dayOfWeek = dayOfWeek & 0xFFFFFFFFL;
		this.min = min;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	/**
	 * 0 minimal, 1 normal, anything else maximal: the priority of the thread the task runs in.
	 */
	public void setPriority( int priority )
	{
		this.priority = priority;
	}

	public int getTaskId()
	{
		return taskId;
	}

	public void setTaskId( int taskId )
	{
		this.taskId = taskId;
	}

	public void setParams( String params )
	{
		this.params = params;
	}

	/**
	 * True when the minute of now is in the schedule.
	 */
	public boolean canWork( Calendar now )
	{
		// Calendar counts Sunday as 1, the schedule counts Monday as 1
		int weekDay = (now.get( Calendar.DAY_OF_WEEK ) + 5) % 7 + 1;
		return matches( month, now.get( Calendar.MONTH ) )
			&& matches( day, now.get( Calendar.DAY_OF_MONTH ) - 1 )
			&& matches( dayOfWeek, weekDay - 1 )
			&& matches( hour, now.get( Calendar.HOUR_OF_DAY ) )
			&& matches( min, now.get( Calendar.MINUTE ) );
	}

	private static boolean matches( long mask, int bit )
	{
		return mask == 0 || (mask & (1L << bit)) != 0;
	}

	/**
	 * Creates the task for a run at now; getTask() then returns the job to hand to a thread. The
	 * task reads its parameters and runs in that thread, listed in scheduled_periodic_run while it
	 * works.
	 */
	public void initTask( Calendar now, final Setup setup )
		throws Exception
	{
		final TaskBase taskBase = (TaskBase)Class.forName( className ).getDeclaredConstructor().newInstance();
		taskBase.setExecutingTime( (Calendar)now.clone() );

		final int id = taskId;
		final String taskParams = params;
		final int threadPriority = priority == 0 ? Thread.MIN_PRIORITY : (priority == 1 ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY);

		task = new Runnable()
		{
			@Override
			public void run()
			{
				Thread thread = Thread.currentThread();
				int oldPriority = thread.getPriority();
				thread.setPriority( threadPriority );
				int runId = 0;
				try
				{
					if( taskBase.initTask( setup, id, taskParams ) )
					{
						runId = addPeriodicRun( setup, id, taskBase.getDescription() );
						taskBase.startTask();
					}
					else
					{
						log.error( "Periodic task " + id + " not started: initialization failed" );
					}
				}
				catch( Exception e )
				{
					log.error( "Periodic task " + id + ": " + e.getMessage(), e );
				}
				finally
				{
					if( runId > 0 )
					{
						removePeriodicRun( setup, runId );
					}
					thread.setPriority( oldPriority );
				}
			}
		};
	}

	/**
	 * The job made by the last initTask call.
	 */
	public Runnable getTask()
	{
		return task;
	}

	private static int addPeriodicRun( Setup setup, int taskId, String description )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			return new RunTaskDataManager( con ).addPeriodic( taskId, description );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			return 0;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	private static void removePeriodicRun( Setup setup, int runId )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			new RunTaskDataManager( con ).removePeriodic( runId );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
