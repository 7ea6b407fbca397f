package seltevo.billing.server.load;

import org.apache.log4j.Logger;

/**
 * Supplies the loaded records of one hour to a DataProcess one by one through getRecord (null at
 * the end). finishProcess frees what the reading holds.
 */
public abstract class ProcessIn
{
	protected static Logger log = Logger.getLogger( "dataloader" );

	/**
	 * The next record, null when there are no more.
	 */
	public abstract Object getRecord()
		throws Exception;

	public void finishProcess()
	{}
}
