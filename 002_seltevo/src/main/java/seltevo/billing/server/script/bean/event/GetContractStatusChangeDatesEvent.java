package seltevo.billing.server.script.bean.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Asks for the dates on which the customer may change the contract's status. The date list stays
 * null unless a handler gives one; an empty list forbids the change.
 */
public class GetContractStatusChangeDatesEvent
	extends Event
{
	private final int status;
	private final Date date;
	private List<Date> dateList;

	public GetContractStatusChangeDatesEvent( int userId, int cid, int status, Date date )
	{
		super( 29, cid, userId );
		this.status = status;
		this.date = date;
	}

	/**
	 * The contract's current status.
	 */
	public int getStatus()
	{
		return status;
	}

	public Date getDate()
	{
		return date;
	}

	public List<Date> getDateList()
	{
		return dateList;
	}

	public void setDateList( List<Date> dateList )
	{
		this.dateList = dateList;
	}

	public void addDate( Date date )
	{
		if( dateList == null )
		{
			dateList = new ArrayList<Date>();
		}
		dateList.add( date );
	}
}
