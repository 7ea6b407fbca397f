/*
 * Client side of the console utility. It defaults to port 9066, passes the command-line arguments
 * to the inherited command handling and supplies the help text. For the start command it creates a
 * TaskExecuter on the chosen port.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.util.manager.SocketManager;

/**
 * menedger dla konsolowogo utiliti
 */
public class TESocketManager extends SocketManager
{
	public TESocketManager( String[] args )
	{
		port=9066; // standartowy port BG Scheduler
		// The default port is assigned before the arguments are processed, so it is already in
		// place when executeCommand runs.
		executeCommand(args);
	}

	@Override
	protected String getHelpMessage()
	{
		StringBuffer sb=new StringBuffer();
		sb.append( "\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>" );
		sb.append( "\nParametrs:" );
		sb.append( "\n\t -?|-help        show this help" );
		sb.append( "\n\t -e<command>   execution one of the following commands:" );
		sb.append( "\n\t\t start        - starting the BGScheduler" );
		sb.append( "\n\t\t status       - show the current status of BGScheduler" );
		sb.append( "\n\t\t reload       - reload tasks from database" );
		sb.append( "\n\t\t sysvar       - show system variables" );
		sb.append( "\n\t\t javavar      - show java properties" );
		sb.append( "\n\t\t conpool      - show connection pool trace, need option db.trace=1 in data.properties" );
		sb.append( "\n\nExample1: scheduler.sh -estart" );
		sb.append( "\nExample2: scheduler.sh -ereload" );
		sb.append( "\nExample2: scheduler.sh -estop" );
		return sb.toString();
	}

	@Override
	protected void startApplication()
	{
		// The executer gets the port this client holds, which is 9066 unless argument processing
		// changed it.
		new TaskExecuter( port );
	}
}
