/*
 * Changes the validity period of several number resources at once. The resources named by "ids"
 * are loaded and each is checked for usages falling outside the new date1–date2 period. If any one
 * fails, the action throws before updateResourcePeriod runs, so none of the periods change.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourcePeriodChange extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String ids = getParameter("ids");		
		// Both bounds are converted to Calendar because the use check and the period update both
		// take Calendar arguments.
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
				
		if(mid <= 0 || isBlankString(ids))
	    	throw new BGIllegalArgumentException();
	    	    
		NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
		NumberResourceUseManager resourceUseManager = new NumberResourceUseManager(con, mid);
		
		List<NumberResource> resourceList = resourceManager.getResourceListByIds(ids);
		
		// The first offending resource aborts the loop, and its number is named in the error
		// message.
		for(NumberResource res : resourceList) {
			if(resourceUseManager.checkResourceOutRange(res.getId(), date1, date2)){
				throw new BGException("Использования ресурса "+res.getNumber()+" выходят за его период!");
			}
		}						
		// The same ids string used for loading is passed again, so the update covers exactly the
		// resources that were checked.
		resourceManager.updateResourcePeriod(ids, date1, date2);
	}
}
