package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.DataSource;

import org.w3c.dom.Document;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * The HTTP link to one server. Each request is posted as a form in windows-1251 (the server's
 * default "encoding"/"charset"); the user's login and password go in the Basic authorization
 * header (in the same charset), so a request's own fields "user" and "pswd" reach its action. The reply of postData is kept
 * until the next request; the error and message headers are those of the last reply.
 */
public class TransferData
{
	private static final String CHARSET = "windows-1251";

	private final URL url;
	private String login;
	private String pswd;

	/** Session cookie of the server, sent back so each request does not open a new session. */
	private String cookie;

	private byte[] data;
	private String contentType;
	private String error;
	private String message;

	public TransferData( URL url )
	{
		this.url = url;
	}

	public void setUser( String login, String pswd )
	{
		this.login = login;
		this.pswd = pswd;
	}

	/**
	 * Sends the request and reads the whole reply; getDocument, getBytes and getString then read
	 * it.
	 */
	public void postData( Request request )
		throws IOException
	{
		data = null;
		HttpURLConnection con = send( request );
		try( InputStream in = con.getInputStream() )
		{
			data = Utils.readByBlock( in );
		}
	}

	/** The reply as XML; null when it is empty or not XML. */
	public Document getDocument()
	{
		if( data == null || data.length == 0 )
		{
			return null;
		}
		return XMLUtils.parseDocument( new ByteArrayInputStream( data ) );
	}

	public byte[] getBytes()
	{
		return data;
	}

	/** The reply as text in the charset the server names, windows-1251 if it names none. */
	public String getString()
	{
		if( data == null )
		{
			return null;
		}
		return new String( data, Charset.forName( getCharset( contentType ) ) );
	}

	/** Sends the request and returns the reply stream unread; the caller closes it. */
	public InputStream getInputStream( Request request )
		throws IOException
	{
		data = null;
		return send( request ).getInputStream();
	}

	/** Sends the request and returns its reply as a data source. */
	public HTTPDataSource getDataSource( Request request )
		throws IOException
	{
		data = null;
		return new HTTPDataSource( send( request ) );
	}

	/** Raw value of the "bgbilling-error" header of the last reply (Base64, Cp1251), or null. */
	public String getError()
	{
		return error;
	}

	/** Raw value of the "bgbilling-message" header of the last reply (Base64, Cp1251), or null. */
	public String getMessage()
	{
		return message;
	}

	private HttpURLConnection send( Request request )
		throws IOException
	{
		error = null;
		message = null;
		contentType = null;

		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestMethod( "POST" );
		con.setDoOutput( true );
		con.setUseCaches( false );
		con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET );
		String auth = Utils.maskNull( login ) + ":" + Utils.maskNull( pswd );
		con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( auth.getBytes( CHARSET ) ) );
		if( cookie != null )
		{
			con.setRequestProperty( "Cookie", cookie );
		}

		try( OutputStream os = con.getOutputStream() )
		{
			// After URL encoding the body is plain ASCII.
			Writer out = new OutputStreamWriter( os, StandardCharsets.US_ASCII );
			request.write( out, CHARSET );
			out.flush();
		}

		int code = con.getResponseCode();
		error = con.getHeaderField( "bgbilling-error" );
		message = con.getHeaderField( "bgbilling-message" );
		contentType = con.getContentType();

		String setCookie = con.getHeaderField( "Set-Cookie" );
		if( setCookie != null )
		{
			int pos = setCookie.indexOf( ';' );
			cookie = pos < 0 ? setCookie : setCookie.substring( 0, pos );
		}

		if( code != HttpURLConnection.HTTP_OK )
		{
			String text = "Сервер " + url + " ответил: " + code + " " + Utils.maskNull( con.getResponseMessage() );
			con.disconnect();
			throw new IOException( text );
		}
		return con;
	}

	private static String getCharset( String contentType )
	{
		if( contentType != null )
		{
			for( String part : contentType.split( ";" ) )
			{
				part = part.trim();
				if( part.toLowerCase().startsWith( "charset=" ) )
				{
					String cs = part.substring( 8 ).replace( "\"", "" ).trim();
					if( Charset.isSupported( cs ) )
					{
						return cs;
					}
				}
			}
		}
		return CHARSET;
	}

	/**
	 * The reply of one request as a data source: its stream and content type.
	 */
	public static class HTTPDataSource
		implements DataSource
	{
		private final HttpURLConnection con;

		HTTPDataSource( HttpURLConnection con )
		{
			this.con = con;
		}

		@Override
		public InputStream getInputStream()
			throws IOException
		{
			return con.getInputStream();
		}

		@Override
		public OutputStream getOutputStream()
			throws IOException
		{
			throw new IOException( "The server reply is read only" );
		}

		@Override
		public String getContentType()
		{
			return con.getContentType();
		}

		@Override
		public String getName()
		{
			return con.getURL().toString();
		}
	}
}
