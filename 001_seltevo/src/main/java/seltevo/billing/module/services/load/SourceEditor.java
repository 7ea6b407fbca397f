package seltevo.billing.module.services.load;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Embedded editor of one data source of a module: title, type (FTP or file), FTP server and the
 * path pattern of an hour's file. ServiceConfigSources shows it under its list; the id "new" adds
 * a source. Hiding the editor tells the list to reload.
 */
public class SourceEditor
	extends BGPanel
{
	private static final String[] TYPES = { "FTP", "Файл" };

	private JTextField title = new JTextField( 30 );
	private JComboBox type = new JComboBox( TYPES );
	private JTextField host = new JTextField( 20 );
	private JTextField port = new JTextField( 5 );
	private JTextField login = new JTextField( 15 );
	private JPasswordField pswd = new JPasswordField( 15 );
	private JTextField path = new JTextField( 30 );

	public SourceEditor()
	{
		try
		{
			jbInit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void jbInit()
		throws Exception
	{
		JPanel fields = new JPanel( new GridBagLayout() );
		fields.setBorder( new BGTitleBorder( " Источник " ) );

		addField( fields, 0, "Название:", title );
		addField( fields, 1, "Тип:", type );
		addField( fields, 2, "Сервер:", host );
		addField( fields, 3, "Порт:", port );
		addField( fields, 4, "Логин:", login );
		addField( fields, 5, "Пароль:", pswd );
		addField( fields, 6, "Файл (шаблон даты):", path );
		path.setToolTipText( "Например: '/var/log/flow/'yyyyMMdd'/'HH'.zip'" );

		type.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				updateEnabled();
			}
		} );

		BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
		okCancelPanel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				okCancelPerformed( e );
			}
		} );

		setLayout( new GridBagLayout() );
		add( fields, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( okCancelPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.EAST,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	private void addField( JPanel panel, int row, String label, java.awt.Component field )
	{
		panel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		panel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	/**
	 * The server fields matter only for FTP.
	 */
	private void updateEnabled()
	{
		boolean ftp = type.getSelectedIndex() == 0;
		host.setEnabled( ftp );
		port.setEnabled( ftp );
		login.setEnabled( ftp );
		pswd.setEnabled( ftp );
	}

	private void okCancelPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		if( "reset".equals( command ) )
		{
			setData();
		}
		else if( "ok".equals( command ) )
		{
			updateData();
		}
		else if( "cancel".equals( command ) )
		{
			setVisible( false );
		}
		else if( "help".equals( command ) )
		{
			openHelp( getClass().getName() );
		}
	}

	/**
	 * Loads the source id; for "new" the fields are cleared.
	 */
	public void setData()
	{
		if( "new".equals( id ) )
		{
			title.setText( "" );
			type.setSelectedIndex( 0 );
			host.setText( "" );
			port.setText( "21" );
			login.setText( "" );
			pswd.setText( "" );
			path.setText( "" );
			updateEnabled();
			return;
		}

		Request request = new Request();
		request.setModule( "load" );
		request.setModuleID( mid );
		request.setAction( "GetSource" );
		request.setAttribute( "id", id );
		Document doc = TransferManager.getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element source = XMLUtils.getElement( doc, "source" );
			title.setText( XMLUtils.getAttributeValue( source, "title", "" ) );
			type.setSelectedIndex( "2".equals( XMLUtils.getAttributeValue( source, "type", "1" ) ) ? 1 : 0 );
			host.setText( XMLUtils.getAttributeValue( source, "host", "" ) );
			port.setText( XMLUtils.getAttributeValue( source, "port", "" ) );
			login.setText( XMLUtils.getAttributeValue( source, "login", "" ) );
			pswd.setText( XMLUtils.getAttributeValue( source, "pswd", "" ) );
			path.setText( XMLUtils.getAttributeValue( source, "path", "" ) );
			updateEnabled();
		}
	}

	/**
	 * Saves the source; the editor hides only when the save went through.
	 */
	private void updateData()
	{
		Request request = new Request();
		request.setModule( "load" );
		request.setModuleID( mid );
		request.setAction( "UpdateSource" );
		request.setAttribute( "id", id );
		request.setAttribute( "title", title.getText() );
		request.setAttribute( "type", type.getSelectedIndex() == 0 ? "1" : "2" );
		request.setAttribute( "host", host.getText() );
		request.setAttribute( "port", port.getText() );
		request.setAttribute( "login", login.getText() );
		request.setAttribute( "pswd", new String( pswd.getPassword() ) );
		request.setAttribute( "path", path.getText() );
		if( ClientUtils.checkStatus( this, TransferManager.getDocument( request ) ) )
		{
			setVisible( false );
		}
	}
}
