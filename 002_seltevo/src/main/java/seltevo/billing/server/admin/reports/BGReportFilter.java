package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * The parameters a report is run with (period dates, module id, filter values), as strings;
 * dates are dd.MM.yyyy.
 */
public class BGReportFilter
{
	private Map<String, String> params = new HashMap<String, String>();

	public BGReportFilter(Map<String, String> params)
	{
		this.params.putAll(params);
	}

	public String getStringParam(String name)
	{
		return params.get(name);
	}

	public int getIntParam(String name, int defaultValue)
	{
		return Utils.parseInt(params.get(name), defaultValue);
	}

	/** The date parameter of that name, or null when it is missing or not a date. */
	public Calendar getCalendarParam(String name)
	{
		String value = params.get(name);
		if (value == null || value.length() == 0)
		{
			return null;
		}
		return TimeUtils.parseCalendar(value, "dd.MM.yyyy");
	}
}
