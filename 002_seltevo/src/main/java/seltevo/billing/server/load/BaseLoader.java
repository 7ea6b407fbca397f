package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Loads one hour's log file of a source into the database. A module provides a subclass named
 * BaseLoader in its server package: it says how its files are read (getZipLoadIn) and where the
 * records go (getDBLoadOut). DataLoader calls getZipLoadIn, init, getDBLoadOut, setLoadOut,
 * doLoad and finishLoad in that order.
 */
public abstract class BaseLoader
{
	protected static Logger logger = Logger.getLogger( "dataloader" );

	protected DefaultServerSetup setup;
	protected Source source;
	protected Calendar hour;
	protected int taskId;
	protected LoadOut loadOut;
	protected int recordCount = 0;

	public void init( DefaultServerSetup setup, Source source, Calendar hour, int taskId )
	{
		this.setup = setup;
		this.source = source;
		this.hour = hour;
		this.taskId = taskId;
	}

	/**
	 * Reader of the module's records from the fetched file.
	 */
	public abstract ZipLoadIn getZipLoadIn( File file )
		throws Exception;

	/**
	 * Writer of the records into the module's tables.
	 */
	public abstract LoadOut getDBLoadOut()
		throws Exception;

	public void setLoadOut( LoadOut loadOut )
	{
		this.loadOut = loadOut;
	}

	/**
	 * Passes every record of in to the LoadOut.
	 */
	public void doLoad( Connection con, LoadIn in )
		throws Exception
	{
		loadOut.prepareInsert( con );
		Object record;
		while( (record = in.getRecord()) != null )
		{
			loadOut.addRecord( record );
			recordCount++;
		}
		loadOut.finishLoad();
	}

	/**
	 * Ends the load of the hour.
	 * @param loaded the load went through: remember the file's size and time in source_data and
	 *  remove the load task
	 * @param addProcess also queue the processing of the hour
	 * @param time modification time of the source file
	 * @param size size of the source file
	 */
	public void finishLoad( Connection con, boolean loaded, boolean addProcess, long time, long size )
	{
		if( loaded )
		{
			loadOut.insertSourceData( con, size, time );
			loadOut.addProcessTask( con, addProcess );
		}
		logger.debug( taskId + " loaded records: " + recordCount );
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public DefaultServerSetup getSetup()
	{
		return setup;
	}

	public Source getSource()
	{
		return source;
	}

	public Calendar getHour()
	{
		return hour;
	}

	public int getTaskId()
	{
		return taskId;
	}
}
