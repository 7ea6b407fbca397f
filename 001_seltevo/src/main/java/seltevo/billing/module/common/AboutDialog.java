package seltevo.billing.module.common;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;

/**
 * Version window of the client. With about=false it is the splash shown while the client starts:
 * it appears at once without buttons and the caller disposes of it. With about=true it is the
 * modal "About" window, which also lists the server's version and modules when a server is
 * connected.
 */
public class AboutDialog
	extends BGDialog
{
	public AboutDialog( JFrame frame, boolean about )
	{
		super( frame );
		VersionInfo vi = VersionInfo.getVersionInfo( "client" );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.GRAY ),
															 BorderFactory.createEmptyBorder( 15, 25, 15, 25 ) ) );

		JLabel title = new JLabel( "Клиент биллинга" );
		title.setFont( ClientUtils.font14bold );
		panel.add( title, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
												  GridBagConstraints.NONE, new Insets( 0, 0, 10, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Версия " + vi.getVersion() + ", сборка " + vi.getBuildNumber() + " от " + vi.getBuildTime() ),
				   new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
										   new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( new JLabel( "Java " + System.getProperty( "java.version" ) + ", " + System.getProperty( "os.name" ) ),
				   new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
										   new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( panel, BorderLayout.CENTER );

		if( about )
		{
			setTitle( "О программе" );
			setModal( true );
			String server = getServerInfo();
			if( server != null )
			{
				JTextArea text = new JTextArea( server, 8, 40 );
				text.setEditable( false );
				text.setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
				JScrollPane scroll = new JScrollPane( text );
				scroll.setBorder( new BGTitleBorder( " Сервер " ) );
				panel.add( scroll, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
														   GridBagConstraints.BOTH, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
			}
			BGButtonPanel buttons = new BGButtonPanel( BGButtonPanel.GLUE, BGButtonPanel.CLOSE );
			buttons.addActionListener( this );
			buttons.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			getContentPane().add( buttons, BorderLayout.SOUTH );
			pack();
			moveWindowToCenterScreen();
			setVisible( true );
		}
		else
		{
			setUndecorated( true );
			pack();
			moveWindowToCenterScreen();
			setVisible( true );
		}
	}

	/**
	 * Server version and installed modules from the connected server (module "service", action
	 * "About"), or null when no server is connected or it does not answer.
	 */
	private String getServerInfo()
	{
		DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
		if( dbInfo == null )
		{
			return null;
		}
		Request request = new Request();
		request.setModule( "service" );
		request.setAction( "About" );
		Document doc = TransferManager.getDocument( request, this );
		if( doc == null )
		{
			return null;
		}

		StringBuilder text = new StringBuilder();
		Element server = XMLUtils.selectElement( doc, "//server" );
		if( server != null )
		{
			text.append( "Версия " ).append( server.getAttribute( "version" ) )
				.append( ", сборка " ).append( server.getAttribute( "build.number" ) )
				.append( " от " ).append( server.getAttribute( "build.time" ) ).append( '\n' );
			text.append( server.getAttribute( "server" ) ).append( '\n' );
		}
		Element modules = XMLUtils.selectElement( doc, "//modules" );
		if( modules != null )
		{
			for( Element module : XMLUtils.elements( modules.getChildNodes() ) )
			{
				text.append( '\n' ).append( module.getAttribute( "name" ) )
					.append( ": " ).append( module.getAttribute( "version" ) )
					.append( ", сборка " ).append( module.getAttribute( "build.number" ) )
					.append( " от " ).append( module.getAttribute( "build.time" ) );
			}
		}
		return text.toString();
	}
}
