package seltevo.billing.module;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;

import javax.swing.*;

import org.junit.*;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.directory.AreaNamesEditor;
import seltevo.billing.module.contract.directory.DirectoryEditor;
import seltevo.billing.module.contract.directory.SimpleEditor;
import seltevo.billing.server.TestServer;

/**
 * Base of the client job tests: one client session per class (logged in by the subclass), no error
 * box a test did not expect, and the steps a user takes in the directory and tariff panels.
 */
public abstract class ClientJobs
{
	@AfterClass
	public static void stop()
		throws Exception
	{
		edt( () -> Arrays.stream( Window.getWindows() ).forEach( Window::dispose ) );
		TestServer.stop();
	}

	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	/** Rows of a query, columns joined by "|", rows by ";". */
	public static String db( String sql, Object... args )
		throws Exception
	{
		try( Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < args.length; i++ )
			{
				ps.setObject( i + 1, args[i] );
			}
			if( !ps.execute() )
			{
				return null;
			}
			ResultSet rs = ps.executeQuery();
			StringJoiner rows = new StringJoiner( ";" );
			while( rs.next() )
			{
				StringJoiner row = new StringJoiner( "|" );
				for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
				{
					row.add( rs.getString( i ) );
				}
				rows.add( row.toString() );
			}
			return rows.toString();
		}
	}

	/** Picks the directory with this title in the list, as a mouse click does, and returns its panel. */
	public static <T extends BGPanel> T open( JComponent editor, String title, Class<T> type )
		throws Exception
	{
		edt( () -> {
			JList<?> list = find( editor, JList.class, null );
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				if( title.equals( String.valueOf( list.getModel().getElementAt( i ) ) ) )
				{
					list.setValueIsAdjusting( true );
					list.setSelectedIndex( i );
					list.setValueIsAdjusting( false );
				}
			}
		} );
		return waitFor( title, () -> find( editor, type, BGPanel::isShowing ) );
	}

	/** Adds the names to the contract directory of this title (a flat one, or one of the first city) as a user does. */
	public static void addNames( String directory, String... titles )
		throws Exception
	{
		menu( "Справочники договоров" );
		BGPanel panel = open( tab( DirectoryEditor.class ), directory, BGPanel.class );
		for( String title : titles )
		{
			act( panel, "newItem" );
			if( panel instanceof SimpleEditor )
			{
				BGControlPanelStringInput input = inherited( panel, SimpleEditor.class, "editor", BGControlPanelStringInput.class );
				edt( () -> input.setValue( title ) );
				press( input, "Ок" );
			}
			else
			{
				edt( () -> inherited( panel, AreaNamesEditor.class, "title", JTextField.class ).setText( title ) );
				press( panel, "ok" );
			}
		}
	}

	/** Gives the command (see later) and waits until it is handled. */
	public static void act( BGPanel panel, String command )
		throws Exception
	{
		later( panel, command );
		idle();
	}

	/**
	 * Gives the command later on the event thread (it may ask a question): new, edit and delete by
	 * the main window's hot keys (Alt+N, Alt+E, Alt+D), which reach the selected tab; others to the panel.
	 */
	public static void later( BGPanel panel, String command )
	{
		Action key = ShellFrame.getFrame().getTabbedPane().getActionMap().get( "global." + command.replace( "Item", "" ).replace( "new", "add" ) );
		ActionEvent event = new ActionEvent( panel, ActionEvent.ACTION_PERFORMED, command );
		SwingUtilities.invokeLater( () -> {
			if( key != null )
			{
				key.actionPerformed( event );
			}
			else
			{
				panel.actionPerformed( event );
			}
		} );
	}

	/** Waits until the event thread is free and no dialog is open (message boxes close by themselves). */
	public static void idle()
		throws Exception
	{
		// twice: events the handled command posted (a hidden form's listener) run before the second look
		for( int i = 0; i < 2; i++ )
		{
			waitFor( "idle", () -> Arrays.stream( Window.getWindows() ).noneMatch( w -> w instanceof JDialog && w.isShowing() ) );
		}
	}

	/**
	 * Waits until no message box shows, twice in a row: a panel's load that showed one (the server's
	 * licence note) has then ended and can't overwrite later changes with its older answer.
	 */
	public static void quiet()
		throws Exception
	{
		int[] calm = { 0 };
		waitFor( "no message box", () -> (calm[0] = Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal() ) ? 0 : calm[0] + 1) == 2 );
	}

	public static void select( BGTable table, String column, String value )
		throws Exception
	{
		waitFor( "row " + value, () -> {
			for( int i = 0; i < table.getRowCount(); i++ )
			{
				if( value.equals( table.getColumnValueString( i, column ) ) )
				{
					table.setRowSelectionInterval( i, i );
					return true;
				}
			}
			return false;
		} );
	}

	/** Clicks the button with this command inside root and waits until the click is handled. */
	public static void press( JComponent root, String command )
		throws Exception
	{
		click( command == null ? (AbstractButton)root : button( root, command ) );
		idle();
	}

	/** Selects the list item with this text, as a click does. */
	public static void pick( JList<?> list, String text )
		throws Exception
	{
		waitFor( text, () -> {
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				if( text.equals( String.valueOf( list.getModel().getElementAt( i ) ) ) )
				{
					list.setSelectedIndex( i );
					return true;
				}
			}
			return false;
		} );
		idle();
	}

	/** Takes the one error box the step was meant to show. */
	public static void expectError( String text )
		throws Exception
	{
		waitFor( text, () -> errors.stream().anyMatch( e -> e.contains( text ) ) );
		errors.clear();
	}

	public static void mouseClick( JComponent component, int count )
	{
		component.dispatchEvent( new java.awt.event.MouseEvent( component, java.awt.event.MouseEvent.MOUSE_CLICKED, 0,
			java.awt.event.InputEvent.BUTTON1_MASK, 1, 1, count, false, java.awt.event.MouseEvent.BUTTON1 ) );
	}

	/** The item of a popup menu a component opens on right click. */
	public static JMenuItem popupItem( JComponent component, String text )
		throws ReflectiveOperationException
	{
		for( java.awt.event.MouseListener listener : component.getMouseListeners() )
		{
			for( java.lang.reflect.Field f : listener.getClass().getDeclaredFields() )
			{
				if( f.getType() == JPopupMenu.class )
				{
					f.setAccessible( true );
					return find( (JPopupMenu)f.get( listener ), JMenuItem.class, i -> text.equals( i.getText() ) );
				}
			}
		}
		throw new AssertionError( "no popup item " + text );
	}

	/** A private field that the panel's class inherits from type. */
	public static <T> T inherited( Object panel, Class<?> type, String name, Class<T> fieldType )
	{
		try
		{
			java.lang.reflect.Field f = type.getDeclaredField( name );
			f.setAccessible( true );
			return fieldType.cast( f.get( panel ) );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
