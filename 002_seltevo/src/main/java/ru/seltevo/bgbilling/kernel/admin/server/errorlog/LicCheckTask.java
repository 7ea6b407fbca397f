package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.FileUtils;

import java.util.TimerTask;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Alarm task: the licence check of the server (FileUtils.normalize0, the same check that adds its
 * note to the answers of the server). While it reports a problem - no licence, or one that is not
 * valid - an alarm with its text goes out once a day.
 */
public class LicCheckTask
	extends TimerTask
{
	private static final String KEY = "licence.check";
	private static final long ALARM_INTERVAL = 24L * 60 * 60 * 1000;

	@Override
	public void run()
	{
		String problem;
		try
		{
			problem = FileUtils.getFileUtils().normalize0();
		}
		catch( RuntimeException | LinkageError e )
		{
			// a check that fails counts as a problem (and must not stop the alarm timer)
			problem = "Ошибка проверки лицензии: " + e;
		}

		if( problem == null )
		{
			return;
		}

		long now = System.currentTimeMillis();
		if( AlarmSender.needAlarmSend( KEY, now, ALARM_INTERVAL ) )
		{
			AlarmSender.sendAlarm( new AlarmErrorMessage( KEY, Setup.getSetup().get( "app.name", "" ) + ": проблема с лицензией", problem ),
				now );
		}
	}
}
