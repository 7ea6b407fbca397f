package seltevo.billing.module.common;

import seltevo.help.HelpSystem;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;

import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Base of the client's dialogs. The buttons of a dialog send their commands to it: "ok" closes it
 * with the result "ok", "cancel" and "close" with the result "cancel". A subclass with its own
 * commands overrides actionPerformed.
 */
public class BGDialog
	extends JDialog
	implements ActionListener
{
	/**
	 * The window the dialog belongs to.
	 */
	protected JFrame frame;

	/**
	 * Id of the record the dialog edits; "new" or a value of 0 or below for a new one.
	 */
	protected String id;

	/**
	 * Time the dialog was created, the default for its date fields.
	 */
	protected Date nowDate = new Date();

	/**
	 * What showDialog returns: "ok" or "cancel". Closing the window leaves "cancel".
	 */
	protected String result = "cancel";

	/**
	 * Client context of the code that opened the dialog.
	 */
	private final ClientContext context;

	public BGDialog( JFrame frame )
	{
		super( frame );
		this.frame = frame;
		ClientContext current = ClientContext.get();
		context = current != null ? current : new ClientContext( null, 0, -1, null, null );
	}

	public ClientContext getContext()
	{
		return context;
	}

	public void setID( String id )
	{
		this.id = id;
	}

	/**
	 * Loads the dialog's data from the server; does nothing by default.
	 */
	public void setData()
	{
	}

	/**
	 * Shows the dialog modally and returns "ok" or "cancel" once it is closed.
	 */
	public String showDialog()
	{
		result = "cancel";
		setModal( true );
		setVisible( true );
		return result;
	}

	/**
	 * Places the dialog in the middle of the screen, with its current size.
	 */
	public void moveWindowToCenterScreen()
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		int x = Math.max( 0, (screen.width - size.width) / 2 );
		int y = Math.max( 0, (screen.height - size.height) / 2 );
		setLocation( x, y );
	}

	/**
	 * Opens the help for the topic, as a rule the class name of the dialog.
	 */
	public void openHelp( String topic )
	{
		HelpSystem.getHelpSystem( "client" ).showTopic( topic );
	}

	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		if( "ok".equals( command ) )
		{
			result = "ok";
			dispose();
		}
		else if( "cancel".equals( command ) || "close".equals( command ) )
		{
			result = "cancel";
			dispose();
		}
	}
}
