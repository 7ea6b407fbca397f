package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.util.manager.SocketManager;

/**
 * Command line of the data loader.
 */
public class DLSocketManager
	extends SocketManager
{
	public DLSocketManager( String[] args )
	{
		port = 9067; // default command port of the data loader
		executeCommand( args );
	}

	@Override
	protected String getHelpMessage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>" );
		sb.append( "\nParametrs:" );
		sb.append( "\n\t -?|-help        show this help" );
		sb.append( "\n\t -e<command>   execution one of the following commands:" );
		sb.append( "\n\t\t start        - starting the DataLoader" );
		sb.append( "\n\t\t stop         - stopping the DataLoader" );
		sb.append( "\n\t\t status       - show the current status of DataLoader" );
		sb.append( "\n\t\t load=yyyy-MM-dd-HH-<source id> - queue the load of one hour of a source" );
		sb.append( "\n\t\t sysvar       - show system variables" );
		sb.append( "\n\t\t javavar      - show java properties" );
		sb.append( "\n\nExample1: dataloader.sh -estart" );
		sb.append( "\nExample2: dataloader.sh -eload=2024-01-31-10-1" );
		sb.append( "\nExample3: dataloader.sh -estop" );
		return sb.toString();
	}

	@Override
	protected void startApplication()
	{
		new DataLoader( port );
	}
}
