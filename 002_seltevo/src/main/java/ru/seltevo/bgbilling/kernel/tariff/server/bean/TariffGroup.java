package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.model.ListItem;

/**
 * A group of tariff plans a contract may move between by itself (in the web cabinet). Id and
 * title come from ListItem, so group lists go straight to the client as id/title items.
 */
public class TariffGroup
	extends ListItem
{
	/**
	 * From which dates a change is allowed: 1 - any day, 2 - Mondays, 3 - the 1st of a month,
	 * 4 - days after today.
	 */
	private int transferMode;
	/** position given to the contract's tariff binding made by a change */
	private int pos;
	/** how many days ahead the change dates are offered */
	private int daysForward;
	/** plans of the group with their periods in it */
	private List<TariffGroupTariff> planList;

	public int getTransferMode()
	{
		return transferMode;
	}

	public void setTransferMode( int transferMode )
	{
		this.transferMode = transferMode;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}

	public int getDaysForward()
	{
		return daysForward;
	}

	public void setDaysForward( int daysForward )
	{
		this.daysForward = daysForward;
	}

	public List<TariffGroupTariff> getPlanList()
	{
		return planList;
	}

	public void setPlanList( List<TariffGroupTariff> planList )
	{
		this.planList = planList;
	}
}
