package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.Statement;
import java.util.TimerTask;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Alarm task: checks that the program still reaches its database; while it does not, an alarm
 * goes out once an hour.
 */
public class DatabaseCheckTask
	extends TimerTask
{
	private static final String KEY = "database.check";
	private static final long ALARM_INTERVAL = 60L * 60 * 1000;

	@Override
	public void run()
	{
		Setup setup = Setup.getSetup();
		String error = null;
		Connection con = null;
		try
		{
			// the pool gives null when the base can't be reached
			con = setup.getDBConnectionFromPool();
			if( con == null )
			{
				error = "Не удалось получить соединение с базой данных.";
			}
			else
			{
				Statement st = con.createStatement();
				st.executeQuery( "SELECT 1" ).close();
				st.close();
			}
		}
		catch( Exception e )
		{
			error = "Ошибка при обращении к базе данных: " + e;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}

		long now = System.currentTimeMillis();
		if( error != null && AlarmSender.needAlarmSend( KEY, now, ALARM_INTERVAL ) )
		{
			AlarmSender.sendAlarm( new AlarmErrorMessage( KEY, setup.get( "app.name", "" ) + ": нет связи с базой данных", error ), now );
		}
	}
}
