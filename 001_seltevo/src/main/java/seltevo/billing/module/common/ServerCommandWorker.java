package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.TransferManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Runs the commands the server holds for the current user: the queue filled by admin/ShellTaskAdd
 * (read with admin/ShellTaskGet until empty) and the single command of admin/Command. A command is
 * either "contract:CID", which opens the card of contract CID, or the name of a class run like a
 * menu item (BillingAction or ActionListener), optionally followed by a space and a parameter
 * passed to doAction.
 */
public class ServerCommandWorker
{
	private static final Logger log = Logger.getLogger( ServerCommandWorker.class );

	private static final AtomicBoolean running = new AtomicBoolean( false );

	/**
	 * Asks the server for commands in the background and runs them in the event thread. Does nothing
	 * before login or while an earlier call is still asking.
	 */
	public static void doCommands( final ShellFrame frame )
	{
		if( DBInfoManager.getManager().getActiveDBInfo() == null || !running.compareAndSet( false, true ) )
		{
			return;
		}
		Thread thread = new Thread( "server-commands" )
		{
			@Override
			public void run()
			{
				try
				{
					final List<String> commands = fetchCommands();
					if( commands.size() > 0 )
					{
						SwingUtilities.invokeLater( new Runnable()
						{
							public void run()
							{
								for( String command : commands )
								{
									runCommand( frame, command );
								}
							}
						} );
					}
				}
				finally
				{
					running.set( false );
				}
			}
		};
		thread.setDaemon( true );
		thread.start();
	}

	private static List<String> fetchCommands()
	{
		List<String> result = new ArrayList<String>();
		while( true )
		{
			Request request = new Request();
			request.setModule( "admin" );
			request.setAction( "ShellTaskGet" );
			String task = getAttribute( TransferManager.getDocument( request, null ), "task" );
			if( task == null )
			{
				break;
			}
			result.add( task );
		}

		Request request = new Request();
		request.setModule( "admin" );
		request.setAction( "Command" );
		request.setAttribute( "command", "get" );
		String value = getAttribute( TransferManager.getDocument( request, null ), "value" );
		if( value != null )
		{
			result.add( value );
		}
		return result;
	}

	/**
	 * The attribute of the reply's root when the reply is fine and has it, else null.
	 */
	private static String getAttribute( Document doc, String name )
	{
		if( doc == null )
		{
			return null;
		}
		Element root = doc.getDocumentElement();
		if( "error".equals( root.getAttribute( "status" ) ) || Utils.isBlankString( root.getAttribute( name ) ) )
		{
			return null;
		}
		return root.getAttribute( name );
	}

	private static void runCommand( ShellFrame frame, String command )
	{
		command = command.trim();
		try
		{
			if( command.startsWith( "contract:" ) )
			{
				int cid = Utils.parseInt( command.substring( "contract:".length() ).trim(), 0 );
				if( cid > 0 )
				{
					BGPanel.openContractCard( cid );
				}
				return;
			}

			int space = command.indexOf( ' ' );
			String className = space > 0 ? command.substring( 0, space ) : command;
			String param = space > 0 ? command.substring( space + 1 ).trim() : className;
			Class<?> clazz = Class.forName( className );
			if( ActionListener.class.isAssignableFrom( clazz ) )
			{
				clazz.asSubclass( ActionListener.class ).getDeclaredConstructor().newInstance()
					.actionPerformed( new ActionEvent( frame, ActionEvent.ACTION_PERFORMED, param ) );
			}
			else
			{
				clazz.asSubclass( BillingAction.class ).getDeclaredConstructor().newInstance().doAction( frame, param );
			}
		}
		catch( Exception e )
		{
			log.error( "Server command \"" + command + "\" failed", e );
		}
	}
}
