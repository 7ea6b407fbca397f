package seltevo.billing.server.loadtest;

import java.sql.Connection;
import java.util.Calendar;

import seltevo.billing.server.load.DBProcessIn;
import seltevo.billing.server.load.DefaultDataProcess;
import seltevo.billing.server.load.ProcessIn;
import seltevo.billing.server.load.bean.Source;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Processing of a loaded hour by the test module: marks the hour in load_test.
 */
public class DataProcess
	extends DefaultDataProcess
{
	@Override
	public void proccess( ProcessIn in, Connection con )
	{
		try
		{
			con.createStatement().executeUpdate( "INSERT INTO load_test (line) VALUES ('hour " + ((DBProcessIn)in).getHour().get( Calendar.HOUR_OF_DAY ) + "')" );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	@Override
	public DBProcessIn getDBProcessIn( Setup setup, Source src, Calendar hour, Connection con )
	{
		return new DBProcessIn( setup, src, hour, con );
	}
}
