package seltevo.billing.server.util.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Command port of a console application (scheduler, data loader): a thread that takes one text
 * command per TCP connection (one line), answers it with executeCommand's text and closes the
 * connection. SocketManager is the other end. Subclasses set port and call start(); a "stop"
 * command may close s and clear run to end the thread.
 */
public abstract class ProcessManager
	extends Thread
{
	private static final Logger logger = Logger.getLogger( ProcessManager.class );

	protected int port;
	protected ServerSocket s;
	protected volatile boolean run = true;

	/**
	 * Carries out a command and gives the answer text.
	 */
	protected abstract String executeCommand( String command );

	@Override
	public void run()
	{
		try
		{
			s = new ServerSocket( port );
		}
		catch( Exception e )
		{
			logger.error( "Can't listen on port " + port + ": " + e.getMessage(), e );
			return;
		}

		while( run )
		{
			try
			{
				Socket socket = s.accept();
				try
				{
					BufferedReader reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ) );
					String command = reader.readLine();
					String result = command == null ? "" : executeCommand( command.trim() );
					OutputStream out = socket.getOutputStream();
					out.write( (result == null ? "" : result).getBytes( "UTF-8" ) );
					out.flush();
				}
				finally
				{
					socket.close();
				}
			}
			catch( Exception e )
			{
				if( run )
				{
					logger.error( e.getMessage(), e );
				}
			}
		}
	}
}
