/*
 * Lists the free numbers of a category on a date, optionally bounded by from_number and to_number,
 * with each number added as one list item. The number text is passed as both arguments of
 * addListItem.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список доступных номеров
 *
 */
public class ActionFreeNumberResourceList extends ActionBase {
	
	public void doAction() throws SQLException, BGException {
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		int categoryId = getIntParameter("category_id", 0);

		// Category 0 is accepted and only negative ids are rejected. The number bounds are not
		// validated here and go to the manager as given.
		if (mid <= 0 || date == null || categoryId < 0)
			throw new BGIllegalArgumentException();
		
		Element list = createElement(rootNode, "list");
			
		// Items are added in the order getFreeNumberList returns them.
		for (NumberResource res : new NumberResourceManager(con, mid).getFreeNumberList(categoryId, date, fromNumber, toNumber, false))
			addListItem(list, res.getNumber(), res.getNumber());
	}	
}
