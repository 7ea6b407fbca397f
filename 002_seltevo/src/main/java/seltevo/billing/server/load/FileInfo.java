package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.io.File;
import java.util.Calendar;

/**
 * One hour's log file of a source: what source_data says was loaded last time (db size and
 * time), what the source has now (source size and time), and the local copy to load.
 */
public class FileInfo
{
	private Calendar calendar;
	private long dbSize = -1;
	private long dbTime = -1;
	private long sourceSize = 0;
	private long sourceTime = 0;
	private File file;

	public FileInfo( Calendar calendar )
	{
		this.calendar = calendar;
	}

	public Calendar getCalendar()
	{
		return calendar;
	}

	/**
	 * Month of the hour as yyyyMM, the suffix of the source_data table.
	 */
	public String getYYYYMM()
	{
		return TimeUtils.format( calendar, "yyyyMM" );
	}

	public long getDbSize()
	{
		return dbSize;
	}

	public void setDbSize( long dbSize )
	{
		this.dbSize = dbSize;
	}

	public long getDbTime()
	{
		return dbTime;
	}

	public void setDbTime( long dbTime )
	{
		this.dbTime = dbTime;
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

	public File getFile()
	{
		return file;
	}

	public void setFile( File file )
	{
		this.file = file;
	}

	/**
	 * True when the source file differs from the one loaded before.
	 */
	public boolean isChanged()
	{
		return sourceSize != dbSize || sourceTime != dbTime;
	}
}
