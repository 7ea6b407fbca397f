/*
 * Lists the number resources of one category as XML "row" elements under table/data. The "status"
 * parameter picks which manager query runs, and every query is narrowed by the from_number and
 * to_number bounds. Each returned resource becomes one row carrying its period, number, id,
 * contract title and comment, reserve date and reserve comment.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceTable extends ActionBase
{	
	@Override
	public void doAction() throws SQLException, BGException
	{		
		// category_id defaults to -1, so a request without it is rejected. An explicit 0 passes
		// the check.
		int categoryId = getIntParameter("category_id",-1);				
		Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
		String status = getParameter("status");
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		getBooleanParameter("inc_reserved",false);
		
		// status must be non-blank. An unrecognised non-blank value is still accepted and falls
		// through to the plain list below.
		if(categoryId < 0 || mid <= 0 || Utils.isBlankString(status))
			throw new BGIllegalArgumentException();
		
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");
									
		NumberResourceManager resourceManager = new NumberResourceManager(con,mid);
		
		List<NumberResource> resourceList = null;
		
		// "free" and "busy" call their queries with the last flag set to false. "free_reserve" and
		// "busy_reserve" call the same two queries with the flag set to true.
		if (status.equals("free")) {
			resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, false);
		} else if (status.equals("busy")) {
			resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, false);
		} else if (status.equals("free_reserve")) {
			resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, true);
		} else if (status.equals("busy_reserve")) {
			resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, true);
		} else if (status.equals("lastuse")) {
			// For "lastuse", the current time is passed in onDate's usual position, and onDate
			// moves to the last argument.
			resourceList = resourceManager.getLastUseNumberList(categoryId, new GregorianCalendar(), fromNumber, toNumber, onDate);
		} else if (status.equals("reserved")) {
			resourceList = resourceManager.getReservedNumberList(categoryId, onDate, fromNumber, toNumber);
		} else {
			// Any other status lists the category's resources through getResourceList, which takes
			// no date.
			resourceList = resourceManager.getResourceList(categoryId, fromNumber, toNumber);
		}		
		
		for(NumberResource resource : resourceList) {
			Element row = createElement(data,"row");
			// The period cell is built from the resource's own from and to dates, not from onDate.
			row.setAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));			
			row.setAttribute("number", resource.getNumber());
			row.setAttribute("id",String.valueOf(resource.getId()));
			row.setAttribute("title", resource.getContractTitle());
			row.setAttribute("comment", resource.getContractComment());
			row.setAttribute("dateReserve", TimeUtils.formatDate(resource.getDateReserve()));
			row.setAttribute("reserveComment", resource.getReserveComment());
		}
	}	
}
