package seltevo.billing.server.util.manager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Command-line end of a console application: arguments [-?|-help] [-h<host>] [-p<port>]
 * -e<command>. "start" starts the application in this process; any other command is sent to the
 * running one's ProcessManager and its answer printed.
 */
public abstract class SocketManager
{
	protected String host = "127.0.0.1";
	protected int port;

	protected abstract String getHelpMessage();

	protected abstract void startApplication();

	protected void executeCommand( String[] args )
	{
		String command = null;
		for( String arg : args )
		{
			if( arg.equals( "-?" ) || arg.equals( "-help" ) )
			{
				command = null;
				break;
			}
			else if( arg.startsWith( "-h" ) )
			{
				host = arg.substring( 2 );
			}
			else if( arg.startsWith( "-p" ) )
			{
				port = Integer.parseInt( arg.substring( 2 ) );
			}
			else if( arg.startsWith( "-e" ) )
			{
				command = arg.substring( 2 );
			}
		}

		if( command == null || command.length() == 0 )
		{
			System.out.println( getHelpMessage() );
		}
		else if( command.equals( "start" ) )
		{
			startApplication();
		}
		else
		{
			System.out.println( sendCommand( command ) );
		}
	}

	/**
	 * Sends the command to host:port and returns the answer (or the error).
	 */
	protected String sendCommand( String command )
	{
		try
		{
			Socket socket = new Socket( host, port );
			try
			{
				socket.setSoTimeout( 30000 );
				OutputStream out = socket.getOutputStream();
				out.write( (command + "\n").getBytes( "UTF-8" ) );
				out.flush();
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while( (n = in.read( buffer )) != -1 )
				{
					answer.write( buffer, 0, n );
				}
				return answer.toString( "UTF-8" );
			}
			finally
			{
				socket.close();
			}
		}
		catch( Exception e )
		{
			return "Can't execute command on " + host + ":" + port + ": " + e.getMessage();
		}
	}
}
