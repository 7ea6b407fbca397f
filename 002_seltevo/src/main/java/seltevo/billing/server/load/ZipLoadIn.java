package seltevo.billing.server.load;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads a fetched log file: a zip archive is read from its first entry, any other file as it is.
 * Subclasses read their records from in. finishLoad closes the stream and deletes the file, which
 * is the loader's temporary copy.
 */
public abstract class ZipLoadIn
	extends LoadIn
{
	protected File file;
	protected InputStream in;

	private long sourceSize;
	private long sourceTime;

	public ZipLoadIn( BaseLoader loader, File file )
		throws IOException
	{
		super( loader );
		this.file = file;
		InputStream stream = new BufferedInputStream( new FileInputStream( file ) );
		stream.mark( 4 );
		boolean zip = stream.read() == 'P' && stream.read() == 'K';
		stream.reset();
		if( zip )
		{
			ZipInputStream zin = new ZipInputStream( stream );
			zin.getNextEntry();
			in = zin;
		}
		else
		{
			in = stream;
		}
	}

	public long getSourceSize()
	{
		return sourceSize;
	}

	public void setSourceSize( long sourceSize )
	{
		this.sourceSize = sourceSize;
	}

	public long getSourceTime()
	{
		return sourceTime;
	}

	public void setSourceTime( long sourceTime )
	{
		this.sourceTime = sourceTime;
	}

	@Override
	public void finishLoad()
	{
		try
		{
			in.close();
		}
		catch( IOException e )
		{
			log.error( e.getMessage(), e );
		}
		if( !file.delete() )
		{
			log.warn( "can't delete " + file );
		}
	}
}
