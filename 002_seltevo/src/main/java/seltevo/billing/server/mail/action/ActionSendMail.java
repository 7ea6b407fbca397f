package seltevo.billing.server.mail.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.util.MailMsg;

import java.sql.SQLException;

import javax.mail.MessagingException;

import ru.seltevo.common.Utils;

/**
 * The mail agent's letter: text to the address to, through the server's mail settings.
 */
public class ActionSendMail
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String to = getParameter( "to", "" );
		if( Utils.isBlankString( to ) )
		{
			throw new BGException( "Не указан адрес" );
		}
		try
		{
			new MailMsg( setup ).sendMessageEx( to, getParameter( "subject", "" ), getParameter( "text", "" ), "text/plain" );
		}
		catch( MessagingException e )
		{
			throw new BGException( "Письмо не отправлено: " + e.getMessage() );
		}
	}
}
