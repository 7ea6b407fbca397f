package seltevo.billing.server.util;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Sends mail over SMTP with the server settings: mail.smtp.host (localhost), mail.smtp.port (25),
 * mail.smtp.user and mail.smtp.pswd (when the server asks for a login), mail.from (the sender,
 * "Name <address>" allowed) and mail.encoding (charset of text, subject and names; koi8-r).
 * Other mail.smtp.* settings go to javax.mail as they are (e.g. mail.smtp.starttls.enable).
 * <p>
 * Recipients are one string of addresses separated by commas, semicolons or line breaks.
 * getResult() tells how the last sending went. The sendMessage methods only log a failure; the
 * others throw it.
 */
public class MailMsg
{
	private static final Logger log = Logger.getLogger( MailMsg.class );

	private final ParameterMap setup;

	private String result = "";

	public MailMsg( ParameterMap setup )
	{
		this.setup = setup;
	}

	public String getResult()
	{
		return result;
	}

	/**
	 * Sends plain text.
	 */
	public void sendMessage( String to, String subject, String text )
	{
		sendMessage( to, subject, text, "text/plain" );
	}

	/**
	 * Sends text of contentType (e.g. "text/html"); the charset is mail.encoding unless
	 * contentType names one.
	 */
	public void sendMessage( String to, String subject, String text, String contentType )
	{
		try
		{
			send( to, subject, text, contentType );
		}
		catch( MessagingException e )
		{
			log.error( result, e );
		}
	}

	public void sendMessage( String to, String subject, Multipart content )
	{
		try
		{
			send( to, subject, content, null );
		}
		catch( MessagingException e )
		{
			log.error( result, e );
		}
	}

	public void sendMessageEx( String to, String subject, String text, String contentType )
		throws MessagingException
	{
		send( to, subject, text, contentType );
	}

	public void sendMessageAndHandle( String to, String subject, Multipart content )
		throws MessagingException
	{
		send( to, subject, content, null );
	}

	public void sendMessageAndHandleEx( String to, String subject, String text, String contentType )
		throws MessagingException
	{
		send( to, subject, text, contentType );
	}

	/**
	 * content is a Multipart or the text of contentType.
	 */
	private void send( String to, String subject, Object content, String contentType )
		throws MessagingException
	{
		String encoding = setup.get( "mail.encoding", "koi8-r" );
		try
		{
			Properties props = new Properties();
			props.put( "mail.smtp.host", "localhost" );
			props.put( "mail.smtp.port", "25" );
			props.put( "mail.smtp.connectiontimeout", "30000" );
			props.put( "mail.smtp.timeout", "30000" );
			for( Map.Entry<String, String> entry : setup.getHashValuesWithPrefix( "mail.smtp." ).entrySet() )
			{
				props.put( "mail.smtp." + entry.getKey(), entry.getValue() );
			}
			props.remove( "mail.smtp.pswd" );

			String user = setup.get( "mail.smtp.user", null );
			if( Utils.notBlankString( user ) && !props.containsKey( "mail.smtp.auth" ) )
			{
				props.put( "mail.smtp.auth", "true" );
			}

			MimeMessage message = new MimeMessage( Session.getInstance( props ) );

			String from = setup.get( "mail.from", null );
			if( Utils.notBlankString( from ) )
			{
				InternetAddress address = new InternetAddress( from );
				if( address.getPersonal() != null )
				{
					address.setPersonal( address.getPersonal(), encoding );
				}
				message.setFrom( address );
			}
			else
			{
				message.setFrom();
			}

			message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to.replaceAll( "[;\r\n]+", "," ) ) );
			message.setSubject( subject, encoding );
			message.setSentDate( new Date() );

			if( content instanceof Multipart )
			{
				message.setContent( (Multipart)content );
			}
			else
			{
				String type = contentType;
				if( !type.toLowerCase().contains( "charset" ) )
				{
					type = type + "; charset=" + encoding;
				}
				message.setContent( content, type );
			}

			if( Utils.notBlankString( user ) )
			{
				Transport.send( message, user, setup.get( "mail.smtp.pswd", "" ) );
			}
			else
			{
				Transport.send( message );
			}
			result = "Сообщение отправлено: " + to;
		}
		catch( UnsupportedEncodingException e )
		{
			result = "Ошибка отправки сообщения: неизвестная кодировка " + encoding;
			throw new MessagingException( result, e );
		}
		catch( MessagingException e )
		{
			result = "Ошибка отправки сообщения: " + e.getMessage();
			throw e;
		}
	}
}
