package seltevo.billing.server.task.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * The scheduler's run tables. scheduled_task_run is the queue of one-off tasks (id, description,
 * task = the serialized RunTask, executed 0 waiting / 1 running, start_time);
 * scheduled_periodic_run lists the periodic tasks running now (id, task_id, description,
 * start_time).
 */
public class RunTaskDataManager
{
	private static final Logger log = Logger.getLogger( RunTaskDataManager.class );

	private Connection con;

	public RunTaskDataManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Queues a one-off task for the scheduler.
	 */
	public void addTask( RunTask task )
		throws SQLException
	{
		byte[] data;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream( bytes );
			out.writeObject( task );
			out.close();
			data = bytes.toByteArray();
		}
		catch( IOException e )
		{
			throw new SQLException( "Can't store task " + task + ": " + e.getMessage(), e );
		}

		PreparedStatement ps = con.prepareStatement( "INSERT INTO scheduled_task_run (description, task, executed) VALUES (?, ?, 0)" );
		try
		{
			ps.setString( 1, task.getDescription() );
			ps.setBytes( 2, data );
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Takes the oldest waiting task: marks it running and returns it, or null when none waits.
	 * A row whose task can't be read back is dropped. Errors are logged and give null.
	 */
	public RunTask getNextTask()
	{
		try
		{
			while( true )
			{
				int id;
				byte[] data;
				PreparedStatement ps = con.prepareStatement( "SELECT id, task FROM scheduled_task_run WHERE executed=0 ORDER BY id LIMIT 1" );
				try
				{
					ResultSet rs = ps.executeQuery();
					if( !rs.next() )
					{
						return null;
					}
					id = rs.getInt( 1 );
					data = rs.getBytes( 2 );
				}
				finally
				{
					ps.close();
				}

				// another scheduler may have taken it meanwhile
				ps = con.prepareStatement( "UPDATE scheduled_task_run SET executed=1, start_time=NOW() WHERE id=? AND executed=0" );
				int taken;
				try
				{
					ps.setInt( 1, id );
					taken = ps.executeUpdate();
				}
				finally
				{
					ps.close();
				}
				if( taken == 0 )
				{
					continue;
				}

				try
				{
					ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( data ) );
					RunTask task = (RunTask)in.readObject();
					in.close();
					task.setId( id );
					return task;
				}
				catch( Exception e )
				{
					log.error( "Task " + id + " can't be read and is removed: " + e.getMessage(), e );
					removeTask( id );
				}
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Every queued one-off task, waiting or running, in queue order.
	 */
	public List<RunTaskBean> getTasks()
		throws SQLException
	{
		List<RunTaskBean> result = new ArrayList<RunTaskBean>();
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery( "SELECT id, description, executed, start_time FROM scheduled_task_run ORDER BY id" );
			while( rs.next() )
			{
				RunTaskBean bean = new RunTaskBean();
				bean.setId( rs.getInt( 1 ) );
				bean.setDescription( rs.getString( 2 ) );
				bean.setExecuted( rs.getInt( 3 ) == 1 );
				bean.setStartTime( rs.getTimestamp( 4 ) );
				result.add( bean );
			}
		}
		finally
		{
			st.close();
		}
		return result;
	}

	/**
	 * Number of queued one-off tasks, waiting or running.
	 */
	public int getTaskCount()
		throws SQLException
	{
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM scheduled_task_run" );
		int result = rs.next() ? rs.getInt( 1 ) : 0;
		st.close();
		return result;
	}

	/**
	 * Removes a one-off task from the queue; a task already running goes on to its end.
	 */
	public void removeTask( int id )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_task_run WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Records that periodic task taskId has started; returns the record id for removePeriodic.
	 */
	public int addPeriodic( int taskId, String description )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "INSERT INTO scheduled_periodic_run (task_id, description, start_time) VALUES (?, ?, NOW())",
			Statement.RETURN_GENERATED_KEYS );
		ps.setInt( 1, taskId );
		ps.setString( 2, description );
		ps.executeUpdate();
		int result = ServerUtils.lastInsertId( ps );
		ps.close();
		return result;
	}

	public void removePeriodic( int id )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_periodic_run WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * The periodic tasks running now, one entry per task with the number of its running copies.
	 */
	public List<PeriodicTaskRun> getCurrentPeriodic()
		throws SQLException
	{
		List<PeriodicTaskRun> result = new ArrayList<PeriodicTaskRun>();
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery( "SELECT task_id, MAX(description), COUNT(*) FROM scheduled_periodic_run GROUP BY task_id ORDER BY task_id" );
		while( rs.next() )
		{
			PeriodicTaskRun run = new PeriodicTaskRun();
			run.id = rs.getInt( 1 );
			run.description = rs.getString( 2 );
			run.amount = rs.getInt( 3 );
			result.add( run );
		}
		st.close();
		return result;
	}

	/**
	 * A periodic task running now: its scheduled_tasks id, description and running copies.
	 */
	public static class PeriodicTaskRun
	{
		public int id;
		public String description;
		public int amount;
	}
}
