package ru.seltevo.server.servlet.multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Parses a multipart/form-data body: form fields become parameters, file parts are saved in
 * saveDirectory under the name the browser sent (without its path), with a number added to it
 * when a file of that name already exists.
 */
public class MultipartRequest
{
	private static final int LINE = 8 * 1024;

	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private final Map<String, UploadedFile> files = new LinkedHashMap<String, UploadedFile>();

	private static class UploadedFile
	{
		final String fileSystemName;
		final String contentType;
		final File file;

		UploadedFile( String fileSystemName, String contentType, File file )
		{
			this.fileSystemName = fileSystemName;
			this.contentType = contentType;
			this.file = file;
		}
	}

	public MultipartRequest( HttpServletRequest request, String saveDirectory )
		throws IOException
	{
		File dir = new File( saveDirectory );
		if( !dir.isDirectory() || !dir.canWrite() )
		{
			throw new IOException( "Not a writable directory: " + saveDirectory );
		}

		String type = request.getContentType();
		if( type == null || !type.toLowerCase().startsWith( "multipart/form-data" ) )
		{
			throw new IOException( "Posted content type isn't multipart/form-data" );
		}

		String boundary = extractBoundary( type );
		if( boundary == null )
		{
			throw new IOException( "Separation boundary was not specified" );
		}

		String encoding = request.getCharacterEncoding();
		if( encoding == null )
		{
			encoding = "ISO-8859-1";
		}

		ServletInputStream in = new LimitedServletInputStream( request.getInputStream(), request.getContentLength() );
		parse( in, "--" + boundary, dir, encoding );
	}

	private void parse( ServletInputStream in, String boundary, File dir, String encoding )
		throws IOException
	{
		byte[] buf = new byte[LINE];

		// skip the preamble up to the first boundary
		String line;
		do
		{
			line = readLine( in, buf, encoding );
			if( line == null )
			{
				return;
			}
		}
		while( !line.startsWith( boundary ) );

		boolean last = false;
		while( !last )
		{
			// part headers
			String disposition = null;
			String contentType = null;
			while( ( line = readLine( in, buf, encoding ) ) != null && line.length() > 0 )
			{
				String lower = line.toLowerCase();
				if( lower.startsWith( "content-disposition:" ) )
				{
					disposition = line;
				}
				else if( lower.startsWith( "content-type:" ) )
				{
					contentType = line.substring( 13 ).trim();
				}
			}
			if( line == null )
			{
				return;
			}

			String name = headerValue( disposition, "name" );
			String fileName = headerValue( disposition, "filename" );

			// part body up to the next boundary; the CRLF before the boundary is not data
			OutputStream out;
			File file = null;
			if( fileName != null && fileName.length() > 0 )
			{
				fileName = fileName.substring( Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) ) + 1 );
				file = uniqueFile( dir, fileName );
				fileName = file.getName();
				out = new FileOutputStream( file );
			}
			else
			{
				out = new ByteArrayOutputStream();
			}

			try
			{
				boolean pendingCRLF = false;
				int n;
				while( true )
				{
					n = in.readLine( buf, 0, buf.length );
					if( n == -1 )
					{
						last = true;
						break;
					}
					if( n > 0 && buf[0] == '-' && isBoundary( buf, n, boundary ) )
					{
						last = isLastBoundary( buf, n, boundary );
						break;
					}
					if( pendingCRLF )
					{
						out.write( '\r' );
						out.write( '\n' );
						pendingCRLF = false;
					}
					if( n >= 2 && buf[n - 2] == '\r' && buf[n - 1] == '\n' )
					{
						out.write( buf, 0, n - 2 );
						pendingCRLF = true;
					}
					else
					{
						out.write( buf, 0, n );
					}
				}
			}
			finally
			{
				out.close();
			}

			if( name == null )
			{
				continue;
			}

			if( file != null )
			{
				files.put( name, new UploadedFile( fileName, contentType != null ? contentType : "application/octet-stream", file ) );
			}
			else if( fileName == null )
			{
				String value = new String( ( (ByteArrayOutputStream)out ).toByteArray(), encoding );
				List<String> values = parameters.get( name );
				if( values == null )
				{
					values = new ArrayList<String>();
					parameters.put( name, values );
				}
				values.add( value );
			}
			// an empty filename is a file field left blank: nothing to keep
		}
	}

	private static File uniqueFile( File dir, String fileName )
		throws IOException
	{
		File file = new File( dir, fileName );
		int dot = fileName.lastIndexOf( '.' );
		String base = dot > 0 ? fileName.substring( 0, dot ) : fileName;
		String ext = dot > 0 ? fileName.substring( dot ) : "";
		for( int i = 1; !file.createNewFile(); i++ )
		{
			file = new File( dir, base + i + ext );
		}
		return file;
	}

	private static boolean isBoundary( byte[] buf, int n, String boundary )
	{
		if( n < boundary.length() )
		{
			return false;
		}
		for( int i = 0; i < boundary.length(); i++ )
		{
			if( buf[i] != boundary.charAt( i ) )
			{
				return false;
			}
		}
		// nothing but "--" and/or the line end may follow
		int rest = n - boundary.length();
		return rest <= 4;
	}

	private static boolean isLastBoundary( byte[] buf, int n, String boundary )
	{
		int i = boundary.length();
		return n >= i + 2 && buf[i] == '-' && buf[i + 1] == '-';
	}

	private static String readLine( ServletInputStream in, byte[] buf, String encoding )
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int n;
		do
		{
			n = in.readLine( buf, 0, buf.length );
			if( n == -1 )
			{
				return sb.length() > 0 ? sb.toString() : null;
			}
			sb.append( new String( buf, 0, n, encoding ) );
		}
		while( n == buf.length && buf[n - 1] != '\n' );

		int len = sb.length();
		if( len > 0 && sb.charAt( len - 1 ) == '\n' )
		{
			len--;
			if( len > 0 && sb.charAt( len - 1 ) == '\r' )
			{
				len--;
			}
		}
		return sb.substring( 0, len );
	}

	private static String extractBoundary( String contentType )
	{
		int index = contentType.toLowerCase().lastIndexOf( "boundary=" );
		if( index == -1 )
		{
			return null;
		}
		String boundary = contentType.substring( index + 9 ).trim();
		int semi = boundary.indexOf( ';' );
		if( semi >= 0 )
		{
			boundary = boundary.substring( 0, semi ).trim();
		}
		if( boundary.length() > 1 && boundary.charAt( 0 ) == '"' )
		{
			boundary = boundary.substring( 1, boundary.lastIndexOf( '"' ) );
		}
		return boundary;
	}

	/** value of key="..." in a Content-Disposition header, null when absent */
	private static String headerValue( String header, String key )
	{
		if( header == null )
		{
			return null;
		}
		String lower = header.toLowerCase();
		int index = 0;
		while( ( index = lower.indexOf( key + "=", index ) ) >= 0 )
		{
			// whole word only: "name=" must not match inside "filename="
			char before = index > 0 ? lower.charAt( index - 1 ) : ' ';
			if( before == ' ' || before == ';' )
			{
				int start = index + key.length() + 1;
				if( start < header.length() && header.charAt( start ) == '"' )
				{
					int end = header.indexOf( '"', start + 1 );
					return header.substring( start + 1, end < 0 ? header.length() : end );
				}
				int end = header.indexOf( ';', start );
				return header.substring( start, end < 0 ? header.length() : end ).trim();
			}
			index++;
		}
		return null;
	}

	public String getParameter( String name )
	{
		List<String> values = parameters.get( name );
		return values == null || values.isEmpty() ? null : values.get( 0 );
	}

	public String[] getParameterValues( String name )
	{
		List<String> values = parameters.get( name );
		return values == null ? null : values.toArray( new String[values.size()] );
	}

	public Set<String> getParameterNames()
	{
		return parameters.keySet();
	}

	public Set<String> getFileNames()
	{
		return files.keySet();
	}

	public String getFileSystemName( String name )
	{
		UploadedFile file = files.get( name );
		return file == null ? null : file.fileSystemName;
	}

	public String getFileContentType( String name )
	{
		UploadedFile file = files.get( name );
		return file == null ? null : file.contentType;
	}

	public File getFile( String name )
	{
		UploadedFile file = files.get( name );
		return file == null ? null : file.file;
	}
}
