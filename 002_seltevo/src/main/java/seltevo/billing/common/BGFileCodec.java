package seltevo.billing.common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Carries a whole file as text in a request parameter (Base64).
 */
public class BGFileCodec
{
	public static String encode( File file )
	{
		try
		{
			return Base64.getEncoder().encodeToString( Files.readAllBytes( file.toPath() ) );
		}
		catch( IOException e )
		{
			throw new UncheckedIOException( "Ошибка чтения файла " + file.getName(), e );
		}
	}

	/**
	 * Writes the file contents encoded by encode to out.
	 */
	public static void decode( String data, OutputStream out )
		throws IOException
	{
		out.write( Base64.getMimeDecoder().decode( data ) );
	}
}
