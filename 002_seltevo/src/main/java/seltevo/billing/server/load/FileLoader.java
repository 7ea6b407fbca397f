package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Takes the hour's log file from the local file system (source type 2).
 */
public class FileLoader
	extends Loader
{
	public FileLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
	{
		super( taskId, source, fileInfo, tempDirPath );
		start();
	}

	@Override
	protected boolean readSourceInfo()
	{
		File file = new File( getSourcePath() );
		if( !file.isFile() )
		{
			return false;
		}
		fileInfo.setSourceSize( file.length() );
		fileInfo.setSourceTime( file.lastModified() );
		return true;
	}

	@Override
	protected InputStream openSource()
		throws Exception
	{
		return new FileInputStream( getSourcePath() );
	}
}
