/*
 * Adds an IP range to a category from a date, given either as range1/range2 numbers or as net plus
 * mask. The range is first checked by IPNResourceManager.checkResource, and only after that check
 * passes is it stored with addResources.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Добавление IP-адресов в базу
 *
 */
public class ActionIPResourceAdd extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		int categoryId = getIntParameter("category_id", 0);
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

		if (mid <= 0 || categoryId < 0 || date == null)
			throw new BGIllegalArgumentException();
		
		final String fromNumber = getParameter("range1");
		final String toNumber = getParameter("range2");
		
		final String net = getParameter("net");
		final String mask = getParameter("mask");
		
		// The presence of net alone selects mask mode.
		final boolean maskMode = net != null;
		
		final long ip1;
		final long ip2;
		
		if (maskMode)
		{
			final long netLong = Utils.parseLong(net, 0);
			
			if (netLong <= 0)
				throw new BGIllegalArgumentException();

			// The mask is read as a prefix length and becomes 0 when it is absent or unparsable.
			final IPUtils.Netv4 netv4 = IPUtils.getNet(netLong, (short) Utils.parseInt(mask, 0));
			
			ip1 = netv4.hostMin-1;
			ip2 = netv4.hostMax+1;
		}
		else
		{
			ip1 = Utils.parseLong(fromNumber, 0);
			ip2 = Utils.parseLong(toNumber, 0);
		}
		
		// Zero or negative bounds, including unparsed ones, are rejected, and so is a reversed
		// range. A single address, where ip1 equals ip2, passes.
		if (ip1 <= 0 || ip2 <= 0 || ip2 < ip1)
		{
			throw new BGIllegalArgumentException();
		}
			
		if (ip2 >= ip1)
		{
			IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
			
			try
			{
				// The check runs before addResources, so a failed check adds nothing. Its
				// BaseException is rethrown as a BGException that carries the same message.
				resourceManager.checkResource(ip1, ip2, date);
			}
			catch (BaseException e)
			{
				throw new BGException(e.getMessage());
			}

			resourceManager.addResources(categoryId, date, ip1, ip2);
		}
	}	
}
