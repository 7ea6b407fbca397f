package seltevo.billing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import javax.swing.*;
import javax.swing.Timer;

import seltevo.billing.module.admin.UserAuth;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.server.TestServer;

/**
 * Drives the client's Swing windows for tests: finds windows and components, clicks, and closes
 * every message box (a JOptionPane with only an OK button) as soon as it shows, keeping its text.
 */
public class ClientRobot
{
	private static final long WAIT = 60000;

	/** Texts of all message boxes closed so far, and of the error boxes among them. */
	public static final List<String> messages = Collections.synchronizedList( new ArrayList<String>() );
	public static final List<String> errors = Collections.synchronizedList( new ArrayList<String>() );

	/** The user's settings file of the running client, and the thread of its main(). */
	public static File settings;
	public static Thread client;

	/** Starts the test server, then the client by its main() with a home folder of its own whose one server profile is the test server. */
	public static void startClient()
		throws Exception
	{
		TestServer.start();
		File home = Files.createTempDirectory( "client-home" ).toFile();
		System.setProperty( "user.home", home.getPath() );
		settings = new File( home, ".seltevo/client.properties" );
		settings.getParentFile().mkdirs();
		Files.writeString( settings.toPath(), "user.server.test.title=Test server\nuser.server.test.url=" + TestServer.URL
			+ "\nserver.default=test\n" );

		closeMessages();
		client = new Thread( () -> ShellFrame.main( new String[0] ), "client main" );
		client.setDaemon( true );
		client.start();
	}

	/** Types user and password into the login dialog and presses OK. */
	public static void submit( UserAuth auth, String user, String pswd )
		throws Exception
	{
		edt( () -> {
			ClientRobot.<JTextField>field( auth, "userLogin" ).setText( user );
			ClientRobot.<JPasswordField>field( auth, "userPswd" ).setText( pswd );
			button( auth, "ok" ).doClick( 0 );
		} );
	}

	/** Starts the client and logs in as the superuser; returns once the server's menu is there. */
	public static void login()
		throws Exception
	{
		startClient();
		submit( window( UserAuth.class, null ), "admin", "admin" );
		client.join( WAIT );
		waitFor( "login", () -> DBInfoManager.getManager().getActiveDBInfo() != null && ShellFrame.getFrame().getJMenuBar().getMenuCount() > 0 );
	}

	/** Runs the menu item with this text, as a user's click does. */
	public static void menu( String text )
		throws Exception
	{
		click( menuItem( text ) );
	}

	/** The tab selected in the client's main window, once it is of this type. */
	public static <T> T tab( Class<T> type )
		throws Exception
	{
		return type.cast( waitFor( "tab " + type.getSimpleName(), () -> {
			Object tab = ShellFrame.getFrame().getTabbedPane().getSelectedTab();
			return type.isInstance( tab ) ? tab : null;
		} ) );
	}

	public static void closeMessages()
	{
		// A box is closed on the tick after the one that first saw it. The client shows some boxes
		// from its main thread, and a modal dialog hidden there before Dialog.show has begun to
		// wait keeps that thread waiting for good.
		JOptionPane[] seen = { null };
		new Timer( 100, e -> {
			JOptionPane pane = optionPane( p -> p.getOptionType() == JOptionPane.DEFAULT_OPTION );
			if( pane != seen[0] )
			{
				seen[0] = pane;
			}
			else if( pane != null )
			{
				seen[0] = null;
				messages.add( String.valueOf( pane.getMessage() ) );
				if( pane.getMessageType() == JOptionPane.ERROR_MESSAGE )
				{
					errors.add( String.valueOf( pane.getMessage() ) );
				}
				pane.setValue( JOptionPane.OK_OPTION );
			}
		} ).start();
	}

	private static JOptionPane optionPane( Predicate<JOptionPane> test )
	{
		Window window = showing( Window.class, w -> find( w, JOptionPane.class, test ) != null );
		return window != null ? find( window, JOptionPane.class, test ) : null;
	}

	private static <T extends Window> T showing( Class<T> type, Predicate<T> test )
	{
		for( Window window : Window.getWindows() )
		{
			if( type.isInstance( window ) && window.isShowing() && (test == null || test.test( type.cast( window ) )) )
			{
				return type.cast( window );
			}
		}
		return null;
	}

	/** Answers the question box whose text contains text with option (e.g. JOptionPane.YES_OPTION). */
	public static void answer( String text, int option )
		throws Exception
	{
		JOptionPane pane = waitFor( "question " + text, () -> optionPane( p -> String.valueOf( p.getMessage() ).contains( text ) ) );
		edt( () -> pane.setValue( option ) );
	}

	/** Waits for a showing window of this type that passes the test (null: any). */
	public static <T extends Window> T window( Class<T> type, Predicate<T> test )
		throws Exception
	{
		return waitFor( "window " + type.getSimpleName(), () -> showing( type, test ) );
	}

	/** Depth-first search of root's components (menus included) for one of this type that passes the test. */
	public static <T extends Component> T find( Container root, Class<T> type, Predicate<T> test )
	{
		for( Component child : root instanceof JMenu ? ((JMenu)root).getMenuComponents() : root.getComponents() )
		{
			if( type.isInstance( child ) && (test == null || test.test( type.cast( child ) )) )
			{
				return type.cast( child );
			}
			T found = child instanceof Container ? find( (Container)child, type, test ) : null;
			if( found != null )
			{
				return found;
			}
		}
		return null;
	}

	/** The item of the client's main menu with this text. */
	public static JMenuItem menuItem( String text )
	{
		return Objects.requireNonNull( find( ShellFrame.getFrame().getJMenuBar(), JMenuItem.class, i -> !(i instanceof JMenu) && text.equals( i.getText() ) ), "menu item " + text );
	}

	/** The button with this action command. */
	public static AbstractButton button( Container root, String command )
	{
		return find( root, AbstractButton.class, b -> command.equals( b.getActionCommand() ) );
	}

	/** Clicks later on the event thread, so that a modal dialog the click opens does not block the test. */
	public static void click( AbstractButton button )
	{
		SwingUtilities.invokeLater( () -> button.doClick( 0 ) );
	}

	public static <T> T onEdt( Callable<T> task )
		throws Exception
	{
		FutureTask<T> future = new FutureTask<T>( task );
		SwingUtilities.invokeLater( future );
		return future.get();
	}

	public static void edt( Runnable task )
		throws Exception
	{
		onEdt( Executors.callable( task ) );
	}

	/** Polls probe on the event thread until it gives a value other than null or false. */
	public static <T> T waitFor( String what, Callable<T> probe )
		throws Exception
	{
		for( long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep( 100 ) )
		{
			T value = onEdt( probe );
			if( value != null && !Boolean.FALSE.equals( value ) )
			{
				return value;
			}
		}
		throw new AssertionError( "timed out waiting for " + what + "; messages: " + messages );
	}

	/** A private field of the object, or a private static field when object is a class. */
	@SuppressWarnings( "unchecked" )
	public static <T> T field( Object object, String name )
	{
		boolean isStatic = object instanceof Class;
		try
		{
			Field field = (isStatic ? (Class<?>)object : object.getClass()).getDeclaredField( name );
			field.setAccessible( true );
			return (T)field.get( isStatic ? null : object );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
