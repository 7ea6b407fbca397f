package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Thread that fetches one hour's log file of a source into the temp folder. The subclasses start
 * it in their constructor. When it ends: isLoad() - a new copy is in getFileInfo().getFile();
 * needLoadFile() false - the source file is the one already loaded, the task can go; both false
 * and true - the file is not there yet (or the copy failed), the task stays for a retry.
 */
public abstract class Loader
	extends Thread
{
	protected static Logger logger = Logger.getLogger( "dataloader" );

	protected int taskId;
	protected Source source;
	protected FileInfo fileInfo;
	protected String tempDirPath;

	private long taskStartTime;
	private volatile boolean load = false;
	private volatile boolean needLoadFile = true;

	public Loader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
	{
		this.taskId = taskId;
		this.source = source;
		this.fileInfo = fileInfo;
		this.tempDirPath = tempDirPath;
		setName( "Loader-" + taskId );
	}

	/**
	 * Fills the source size and time of fileInfo.
	 * @return false when the file of the hour does not exist at the source
	 */
	protected abstract boolean readSourceInfo()
		throws Exception;

	/**
	 * Opens the source file of the hour for reading.
	 */
	protected abstract InputStream openSource()
		throws Exception;

	/**
	 * Path of the hour's file: the source's path pattern applied to the hour.
	 */
	protected String getSourcePath()
	{
		return TimeUtils.format( fileInfo.getCalendar(), source.getPath() );
	}

	@Override
	public void run()
	{
		try
		{
			if( !readSourceInfo() )
			{
				logger.info( taskId + " source file not found: " + getSourcePath() );
				return;
			}
			if( !fileInfo.isChanged() )
			{
				logger.debug( taskId + " source file not changed: " + getSourcePath() );
				needLoadFile = false;
				return;
			}

			File file = new File( tempDirPath, "load_" + source.getId() + "_" + TimeUtils.format( fileInfo.getCalendar(), "yyyyMMddHH" ) + "_" + taskId );
			InputStream in = openSource();
			OutputStream out;
			try
			{
				out = new FileOutputStream( file );
			}
			catch( Exception e )
			{
				in.close();
				throw e;
			}
			try
			{
				byte[] buffer = new byte[65536];
				int n;
				while( (n = in.read( buffer )) != -1 )
				{
					if( isInterrupted() )
					{
						throw new InterruptedException( "load interrupted" );
					}
					out.write( buffer, 0, n );
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			fileInfo.setFile( file );
			load = true;
		}
		catch( Exception e )
		{
			logger.error( taskId + " " + e.getMessage(), e );
		}
	}

	public int getTaskId()
	{
		return taskId;
	}

	public Source getSource()
	{
		return source;
	}

	public FileInfo getFileInfo()
	{
		return fileInfo;
	}

	public boolean isLoad()
	{
		return load;
	}

	public boolean needLoadFile()
	{
		return needLoadFile;
	}

	public long getTaskStartTime()
	{
		return taskStartTime;
	}

	public void setTaskStartTime( long taskStartTime )
	{
		this.taskStartTime = taskStartTime;
	}
}
