package seltevo.billing.server.admin.licview;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All licences of one module. The contract counts of the licences still in force add up.
 */
public class ModuleFL
{
	private List<FL> licenses = new ArrayList<FL>();

	public void addLicense(FL license)
	{
		licenses.add(license);
	}

	/** Contracts allowed today: the sum over licences whose last day has not passed. */
	public int getCompetentContractCount()
	{
		Calendar today = TimeUtils.convertDateToCalendar(new java.util.Date());
		TimeUtils.clear_HOUR_MIN_MIL_SEC(today);
		int result = 0;
		for (FL license : licenses)
		{
			if (license.isValid(today))
			{
				result += license.getContractCount();
			}
		}
		return result;
	}

	/** The last day any licence of the module is valid. */
	public Calendar getAvailDate()
	{
		Calendar result = null;
		for (FL license : licenses)
		{
			Calendar date = license.getToDate();
			if (date != null && (result == null || date.after(result)))
			{
				result = date;
			}
		}
		return result;
	}
}
