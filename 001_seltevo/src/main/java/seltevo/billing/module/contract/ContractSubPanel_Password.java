package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Web statistics password of the contract: the current password, setting a typed or generated
 * one, mailing it to the subscriber, and the paged log of password changes.
 */
public class ContractSubPanel_Password extends ContractSubPanel
{
	private JTextField passwordField = new JTextField( 20 );
	private JTextField mailField = new JTextField( 30 );
	private JLabel totalLabel = new JLabel();
	private BGTable table = new BGTable();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	public ContractSubPanel_Password()
	{
		jbInit();
		table.setHeader( rb_name, moduleDoc, "password_log" );
		pagePanel.setKey( ContractSubPanel_Password.class.getName() );
	}

	private void jbInit()
	{
		BGButton saveButton = new BGButton( "Установить" );
		BGButton generateButton = new BGButton( "Сгенерировать" );
		BGButton sendButton = new BGButton( "Отправить" );

		JPanel passwordPanel = new JPanel( new GridBagLayout() );
		passwordPanel.setBorder( new BGTitleBorder( " Пароль " ) );
		passwordPanel.add( passwordField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		passwordPanel.add( saveButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		passwordPanel.add( generateButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel mailPanel = new JPanel( new GridBagLayout() );
		mailPanel.setBorder( new BGTitleBorder( " Отправить логин и пароль на e-mail " ) );
		mailPanel.add( mailField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		mailPanel.add( sendButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel logPanel = new JPanel( new GridBagLayout() );
		logPanel.setBorder( new BGTitleBorder( " Изменения пароля " ) );
		logPanel.add( totalLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		logPanel.add( pagePanel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		logPanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( passwordPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		add( mailPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		add( logPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		saveButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				updatePassword( false );
			}
		} );
		generateButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				updatePassword( true );
			}
		} );
		sendButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				sendPassword();
			}
		} );
		pagePanel.addPropertyChangeListener( new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent evt )
			{
				// Paging buttons fire properties named "to...".
				if( evt.getPropertyName() != null && evt.getPropertyName().startsWith( "to" ) )
				{
					setData();
				}
			}
		} );
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractPassword" );
		request.setContractID( cid );
		// Newest changes first.
		request.setAttribute( "view", 2 );
		request.setPage( pagePanel );
		setDocument( getDocument( request ) );
	}

	@Override
	public void setDocument( Document doc )
	{
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element tableElement = table.updateData( XMLUtils.getElement( doc, "table" ) );
			pagePanel.setPageInfo( tableElement );
			passwordField.setText( tableElement.getAttribute( "password" ) );
			totalLabel.setText( "Всего записей: " + tableElement.getAttribute( "allRecord" ) );
		}
	}

	/**
	 * Sets the typed password, or lets the server generate one.
	 */
	private void updatePassword( boolean generate )
	{
		String value = passwordField.getText().trim();
		if( !generate && value.length() == 0 )
		{
			JOptionPane.showMessageDialog( this, "Введите пароль", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
			return;
		}
		Request request = new Request();
		request.setModule( module );
		request.setAction( "UpdateContractPassword" );
		request.setContractID( cid );
		if( generate )
		{
			request.setAttribute( "set_pswd", "1" );
		}
		else
		{
			request.setAttribute( "value", value );
		}
		ClientUtils.checkStatus( this, getDocument( request ) );
		pagePanel.init();
		setData();
	}

	/**
	 * Mails the login and password to the addresses typed (comma separated or one per line).
	 */
	private void sendPassword()
	{
		String to = mailField.getText().trim();
		if( Utils.isBlankString( to ) )
		{
			JOptionPane.showMessageDialog( this, "Введите адрес e-mail", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
			return;
		}
		Request request = new Request();
		request.setModule( module );
		request.setAction( "SendContractWebPassword" );
		request.setContractID( cid );
		request.setAttribute( "to", to );
		ClientUtils.checkStatus( this, getDocument( request ) );
	}
}
