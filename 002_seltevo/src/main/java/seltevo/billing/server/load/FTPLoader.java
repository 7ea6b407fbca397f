package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Takes the hour's log file from an FTP server (source type 1) through an ftp: URL in binary
 * mode. FTP gives no modification time here, so only the size tells a changed file.
 */
public class FTPLoader
	extends Loader
{
	public FTPLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
	{
		super( taskId, source, fileInfo, tempDirPath );
		start();
	}

	private URL getURL()
		throws Exception
	{
		StringBuilder url = new StringBuilder( "ftp://" );
		if( source.getLogin() != null && source.getLogin().length() > 0 )
		{
			url.append( URLEncoder.encode( source.getLogin(), "UTF-8" ) );
			url.append( ':' ).append( URLEncoder.encode( source.getPswd() == null ? "" : source.getPswd(), "UTF-8" ) );
			url.append( '@' );
		}
		url.append( source.getHost() );
		if( source.getPort() > 0 )
		{
			url.append( ':' ).append( source.getPort() );
		}
		String path = getSourcePath();
		if( !path.startsWith( "/" ) )
		{
			url.append( '/' );
		}
		url.append( path ).append( ";type=i" );
		return new URL( url.toString() );
	}

	@Override
	protected boolean readSourceInfo()
		throws Exception
	{
		URLConnection connection = getURL().openConnection();
		try
		{
			InputStream in = connection.getInputStream();
			in.close();
		}
		catch( FileNotFoundException e )
		{
			return false;
		}
		fileInfo.setSourceSize( connection.getContentLengthLong() );
		fileInfo.setSourceTime( connection.getLastModified() );
		return true;
	}

	@Override
	protected InputStream openSource()
		throws Exception
	{
		return getURL().openConnection().getInputStream();
	}
}
