package seltevo.billing.server;

import java.io.File;

import org.apache.catalina.valves.AccessLogValve;

/**
 * Access log of the root context: logs/access_log.<date>.log under the working folder, in the
 * common log format, one file a day.
 */
public class MyAccessLogValve
	extends AccessLogValve
{
	public MyAccessLogValve()
	{
		setDirectory( new File( "logs" ).getAbsolutePath() );
		setPrefix( "access_log." );
		setSuffix( ".log" );
		setPattern( "common" );
		setRotatable( true );
	}
}
