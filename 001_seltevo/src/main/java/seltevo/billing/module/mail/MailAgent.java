package seltevo.billing.module.mail;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Mail agent: a letter written here goes out through the server's mail settings (action mail /
 * SendMail).
 */
public class MailAgent extends BGTabPanel
{
	private BGTextField to = new BGTextField();
	private BGTextField subject = new BGTextField();
	private JTextArea text = new JTextArea();

	public MailAgent( ShellFrame frame )
	{
		super( "mailAgent", "Почтовый агент" );
		init( frame, "mail", 0 );
		BGButton send = new BGButton( "Отправить" );
		send.addActionListener( e -> send() );
		setLayout( new GridBagLayout() );
		add( new JLabel( "Кому:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( to, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Тема:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( subject, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( text ), new GridBagConstraints( 0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( send, new GridBagConstraints( 0, 3, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	private void send()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "SendMail" );
		request.setAttribute( "to", to.getText().trim() );
		request.setAttribute( "subject", subject.getText() );
		request.setAttribute( "text", text.getText() );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			JOptionPane.showMessageDialog( this, "Письмо отправлено", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
		}
	}
}
