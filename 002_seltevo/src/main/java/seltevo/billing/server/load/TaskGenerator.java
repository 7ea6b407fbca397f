package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Queues load tasks (table task_load) for hours of a day of a source.
 */
public class TaskGenerator
{
	private Connection con;

	public TaskGenerator( Connection con )
	{
		this.con = con;
	}

	/**
	 * Queues a load of each given hour of the day for the source; an hour already queued gets a
	 * fresh task that is due at once.
	 * @param count attempts of each task, 0 or less: the setting load.count (default 3)
	 * @param hours hours of day, "0".."23"
	 */
	public void loadTask( int count, Date day, int sourceId, List<String> hours )
		throws SQLException
	{
		if( count <= 0 )
		{
			count = Setup.getSetup().getInt( "load.count", 3 );
		}

		PreparedStatement psDelete = con.prepareStatement( "DELETE FROM task_load WHERE dt=? AND param=?" );
		PreparedStatement psInsert = con.prepareStatement( "INSERT INTO task_load ( dt, param, count ) VALUES ( ?, ?, ? )" );

		try
		{
			for( String dt : getHours( day, hours ) )
			{
				psDelete.setString( 1, dt );
				psDelete.setInt( 2, sourceId );
				psDelete.executeUpdate();

				psInsert.setString( 1, dt );
				psInsert.setInt( 2, sourceId );
				psInsert.setInt( 3, count );
				psInsert.executeUpdate();
			}
		}
		finally
		{
			psDelete.close();
			psInsert.close();
		}
	}

	/**
	 * Queues the processing of each given hour of the day of the source by module mid; an hour
	 * already queued is queued anew.
	 */
	public void processTask( int mid, Date day, int sourceId, List<String> hours )
		throws SQLException
	{
		PreparedStatement psDelete = con.prepareStatement( "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?" );
		PreparedStatement psInsert = con.prepareStatement( "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )" );
		try
		{
			for( String dt : getHours( day, hours ) )
			{
				psDelete.setInt( 1, mid );
				psDelete.setString( 2, dt );
				psDelete.setInt( 3, sourceId );
				psDelete.executeUpdate();

				psInsert.setInt( 1, mid );
				psInsert.setString( 2, dt );
				psInsert.setInt( 3, sourceId );
				psInsert.executeUpdate();
			}
		}
		finally
		{
			psDelete.close();
			psInsert.close();
		}
	}

	/**
	 * Removes the queued loads of the given hours of the day of the source.
	 */
	public void deleteLoadTask( Date day, int sourceId, List<String> hours )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM task_load WHERE dt=? AND param=?" );
		try
		{
			for( String dt : getHours( day, hours ) )
			{
				ps.setString( 1, dt );
				ps.setInt( 2, sourceId );
				ps.executeUpdate();
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Removes the queued processing of the given hours of the day of the source by module mid.
	 */
	public void deleteProcessTask( int mid, Date day, int sourceId, List<String> hours )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?" );
		try
		{
			for( String dt : getHours( day, hours ) )
			{
				ps.setInt( 1, mid );
				ps.setString( 2, dt );
				ps.setInt( 3, sourceId );
				ps.executeUpdate();
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * The hours of the day as 'yyyy-MM-dd HH:00:00'.
	 */
	private List<String> getHours( Date day, List<String> hours )
	{
		List<String> result = new ArrayList<String>();
		Calendar hour = new GregorianCalendar();
		hour.setTime( day );
		for( String hh : hours )
		{
			hour.set( Calendar.HOUR_OF_DAY, Integer.parseInt( hh.trim() ) );
			result.add( TimeUtils.format( hour, "yyyy'-'MM'-'dd HH':00:00'" ) );
		}
		return result;
	}
}
