package seltevo.billing.server.script.bean.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;

/**
 * Asks for the dates on which the customer may move the contract from one tariff plan of the
 * group to another. The date list stays null unless a handler gives one; then only those dates
 * are allowed and the group's transfer mode is not used.
 */
public class GetChangeTariffDatesEvent
	extends Event
{
	private final TariffGroup tariffGroup;
	private final Date date;
	private final int fromTariffId;
	private final int toTariffId;
	private List<Date> dateList;

	public GetChangeTariffDatesEvent( int userId, int cid, TariffGroup tariffGroup, Date date, int fromTariffId, int toTariffId )
	{
		super( 26, cid, userId );
		this.tariffGroup = tariffGroup;
		this.date = date;
		this.fromTariffId = fromTariffId;
		this.toTariffId = toTariffId;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public Date getDate()
	{
		return date;
	}

	public int getFromTariffId()
	{
		return fromTariffId;
	}

	public int getToTariffId()
	{
		return toTariffId;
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
