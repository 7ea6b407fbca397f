/*
 * Sets a new period date1–date2 for the resources listed in ids. Before that, it checks for each
 * resource that its uses stay inside the new period.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Смена периода для указанных ID ресурсов
 *
 */
public class ActionIPResourcePeriodChange extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		String ids = getParameter("ids");
		
		// Neither date is validated here, and both are passed on as they were converted.
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
			
		if (mid <= 0 || isBlankString(ids))
		{
			throw new BGIllegalArgumentException();
		}
		
		IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
		
		// Получение списка ресурсов по идентификаторам
		List<IPResourceRange> resourceList = resourceManager.getResourceListByIds(ids);
		
		// The first resource whose uses fall outside the new period stops the action before any
		// update. The error message names that resource's IP range.
		for (IPResourceRange res : resourceList)
		{
			// Для каждого ресурса проверяется, не выходят ли его использования за границы периода
			if (resourceManager.checkResourceOutRange(res.getId(), date1, date2))
			{
				throw new BGException("Использования ресурса "+
							IPUtils.convertLongIpToString(res.getIp1()) + "-" + IPUtils.convertLongIpToString(res.getIp2())
							+" выходят за его период!");
			}
		}
		
		// The ids string goes unchanged to both getResourceListByIds and updateResourcePeriod.
		resourceManager.updateResourcePeriod(ids, date1, date2);
	}	
}
