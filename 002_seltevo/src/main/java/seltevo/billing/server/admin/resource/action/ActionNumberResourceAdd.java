/*
 * Adds a batch of numbers to a category, starting from a date. The numbers text is parsed by
 * parseNumberResources, and every number is checked against the existing resources from
 * getNumberResourceMap. Only when no number conflicts is each one stored through updateResource,
 * so a single conflict adds nothing.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Добавление номеров
 *
 */
public class ActionNumberResourceAdd extends ActionBase {
	
	public void doAction() throws SQLException, BGException {
		int categoryId = getIntParameter("category_id", 0);
		String numbers = getParameter("numbers");
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

		if (mid <= 0 || categoryId < 0 || isBlankString(numbers) || date == null)
			throw new BGIllegalArgumentException();

		// A null parse result makes the action end silently without adding anything.
		List<String> numberList = parseNumberResources(numbers);
		
		if (numberList != null)
		{
			NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
			
			// Существующие ресурсы по номерам
			Map<String, List<NumberResource>> resourceMap = resourceManager.getNumberResourceMap();
			
			for (String number : numberList)
			{
				// The map is keyed by the number string, and a number with no existing resources
				// is not checked further.
				List<NumberResource> existResource = resourceMap.get(number);
				if (existResource != null)
				{
					for (NumberResource res : existResource)
					{
						// A conflict is an existing resource for the same number whose period
						// contains date or starts after it.
						if (TimeUtils.dateInRange(date, 
								TimeUtils.convertDateToCalendar(res.getDateFrom()),
								TimeUtils.convertDateToCalendar(res.getDateTo()))
							|| (res.getDateFrom() != null
								&& TimeUtils.convertDateToCalendar(res.getDateFrom()).after(date)))
						{
							// The error names the first conflicting number that is found, in input
							// order.
							throw new BGException("Номер "+number+" уже существует на указанную дату");
						}
					}
				}
			}
		
			// Writes happen in a second loop, so that all conflict checks finish before anything
			// is stored.
			for (String number : numberList)
			{
				// Only the category, start date and number are set, and the new resource gets no
				// end date here.
				NumberResource resource = new NumberResource();
				resource.setCategoryId(categoryId);
				resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
				resource.setNumber(number);
				resourceManager.updateResource(resource);
			}
		}
	}	
}
