package seltevo.billing.server.task.bean;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A one-off task. It is queued serialized in scheduled_task_run (RunTaskDataManager.addTask),
 * taken by the scheduler, given its settings by init and run in a pool thread; when it ends its
 * queue row is removed.
 */
public abstract class RunTask
	implements Runnable, Serializable
{
	private static final long serialVersionUID = 1L;

	protected transient Setup setup;

	protected transient Logger log = Logger.getLogger( getClass() );

	/** Row id in scheduled_task_run, 0 while the task is not queued. */
	private int id;

	/**
	 * Text shown for the task in the queue.
	 */
	public abstract String getDescription();

	protected abstract void executeTask();

	/**
	 * Gives the task the settings of the process that runs it.
	 */
	public void init( Setup setup )
	{
		this.setup = setup;
		if( log == null )
		{
			log = Logger.getLogger( getClass() );
		}
	}

	public int getId()
	{
		return id;
	}

	void setId( int id )
	{
		this.id = id;
	}

	@Override
	public void run()
	{
		try
		{
			executeTask();
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
		finally
		{
			if( id > 0 && setup != null )
			{
				Connection con = setup.getDBConnectionFromPool();
				try
				{
					new RunTaskDataManager( con ).removeTask( id );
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
	}
}
