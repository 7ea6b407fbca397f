package seltevo.billing.server.script.bean.event;

import java.util.Date;

/**
 * The contract was re-issued as a new contract opened on dateOpen.
 */
public class OnContractWrapEvent
	extends Event
{
	private final int newContractId;
	private final Date dateOpen;

	public OnContractWrapEvent( int cid, int newContractId, Date dateOpen )
	{
		super( 31, cid, 0 );
		this.newContractId = newContractId;
		this.dateOpen = dateOpen;
	}

	public int getNewContractId()
	{
		return newContractId;
	}

	public Date getDateOpen()
	{
		return dateOpen;
	}
}
