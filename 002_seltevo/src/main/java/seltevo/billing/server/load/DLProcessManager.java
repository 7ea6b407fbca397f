package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.util.manager.ProcessManager;

import ru.seltevo.common.Utils;

/**
 * Command port of the data loader.
 */
public class DLProcessManager
	extends ProcessManager
{
	private DataLoader dataLoader;

	public DLProcessManager( DataLoader dataLoader, int port )
	{
		this.dataLoader = dataLoader;
		this.port = port;
		System.out.println( "Starting DLProcessManager on " + port );
		start();
	}

	@Override
	protected String executeCommand( String command )
	{
		String result = "DLProcessManager => Unknown command : " + command;
		if( command.equals( "status" ) )
		{
			result = dataLoader.getStatus();
		}
		else if( command.equals( "stop" ) )
		{
			dataLoader.stopLoader();
			result = "ok";
			try
			{
				s.close();
			}
			catch( Exception e )
			{}
			run = false;
		}
		else if( command.startsWith( "load" ) )
		{
			result = dataLoader.addLoad( command );
		}
		else if( command.equals( "sysvar" ) )
		{
			result = Utils.getSystemVariables();
		}
		else if( command.equals( "javavar" ) )
		{
			result = Utils.getJavaProperties();
		}
		return result;
	}
}
