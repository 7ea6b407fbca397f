package seltevo.billing.server.task.bean;

import java.util.Date;

/**
 * A row of the one-off task queue as the queue view shows it.
 */
public class RunTaskBean
{
	private int id;
	private String description;
	private boolean executed;
	private Date startTime;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * True once the scheduler has taken the task and runs it.
	 */
	public boolean isExecuted()
	{
		return executed;
	}

	public void setExecuted( boolean executed )
	{
		this.executed = executed;
	}

	/**
	 * When the task was started; null while it waits.
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime( Date startTime )
	{
		this.startTime = startTime;
	}
}
