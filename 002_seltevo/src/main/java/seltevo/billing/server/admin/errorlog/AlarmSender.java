package seltevo.billing.server.admin.errorlog;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Sends alarms of a billing program to the administrator: to the log and to the common error
 * journal (table contract_error_yyyyMM, shown by the client's error journal as "Общий журнал").
 * Also runs the registered alarm tasks every alarm.check.period seconds.
 */
public class AlarmSender
{
	private static final Logger log = Logger.getLogger( AlarmSender.class );

	private static Setup setup;
	private static Timer timer;

	// key - time of the last alarm sent with it
	private static final Map<String, Long> lastSent = new ConcurrentHashMap<String, Long>();
	// journal tables already checked by this program
	private static final Set<String> tables = ConcurrentHashMap.newKeySet();

	public static synchronized void initSender( Setup setup )
	{
		AlarmSender.setup = setup;
		if( timer == null )
		{
			timer = new Timer( "AlarmSender", true );
		}
	}

	/**
	 * The task runs at once and then every alarm.check.period seconds (60 by default); it sends
	 * its alarms itself.
	 */
	public static synchronized void registerAlarmTask( TimerTask task )
	{
		long period = setup.getInt( "alarm.check.period", 60 ) * 1000L;
		timer.schedule( task, 0, period );
	}

	/**
	 * Whether an alarm with the key may go out at time: no alarm with this key was sent during the
	 * interval (ms) before it.
	 */
	public static boolean needAlarmSend( String key, long time, long interval )
	{
		Long last = lastSent.get( key );
		return last == null || time - last >= interval;
	}

	public static void sendAlarm( AlarmErrorMessage message, long time )
	{
		lastSent.put( message.getKey(), time );
		log.error( "Alarm " + message.getKey() + ": " + message.getTitle() + "\n" + message.getMessage() );

		Setup setup = AlarmSender.setup != null ? AlarmSender.setup : Setup.getSetup();
		Connection con = null;
		try
		{
			Date date = new Date( time );
			Calendar calendar = Calendar.getInstance();
			calendar.setTime( date );

			String tableName = "contract_error_" + TimeUtils.format( date, "yyyyMM" );
			con = setup.getDBConnectionFromPool();

			if( !tables.contains( tableName ) )
			{
				try( Statement st = con.createStatement() )
				{
					st.executeUpdate( "CREATE TABLE IF NOT EXISTS " + tableName + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
						"dt DATE NOT NULL, hh TINYINT NOT NULL, msg_title VARCHAR(255) NOT NULL, msg_data TEXT NOT NULL, KEY dt (dt) )" );
				}
				tables.add( tableName );
			}

			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (dt, hh, msg_title, msg_data) VALUES (?, ?, ?, ?)" ) )
			{
				ps.setDate( 1, new java.sql.Date( time ) );
				ps.setInt( 2, calendar.get( Calendar.HOUR_OF_DAY ) );
				ps.setString( 3, message.getTitle() );
				ps.setString( 4, message.getMessage() != null ? message.getMessage() : "" );
				ps.executeUpdate();
			}
		}
		catch( Exception e )
		{
			log.error( "Can't write alarm " + message.getKey() + " to the error journal: " + e.getMessage() );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
