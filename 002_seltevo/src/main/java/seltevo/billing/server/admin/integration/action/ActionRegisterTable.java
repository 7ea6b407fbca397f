/*
 * Lists the registers of one type whose dates fall in the requested period, writing one table row
 * per register with its summary fields.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Список реестров по типу и периоду.
 * 
 */
public class ActionRegisterTable extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// When regtype is missing, the type defaults to 1.
		int registerType = getIntParameter("regtype", 1);
		RegisterManager prm = new RegisterManager(con);

		// Both date parameters are converted to Calendar before they are passed to the register
		// query.
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		Register pr = null;
		Element row = null;

		// The type and the two dates choose which registers are listed, and each one becomes a row
		// under data.
		for (Iterator<Register> it = prm.getRegisterList(date1, date2, 1000000, registerType).iterator(); it.hasNext();)
		{
			pr = it.next();

			row = createElement(data, "row");

			row.setAttribute("id", String.valueOf(pr.getID()));
			// The date is written as day.month.year with two-digit day and month.
			row.setAttribute("date", TimeUtils.format(pr.getDate(), "dd.MM.yyyy"));
			row.setAttribute("pattern_title", pr.getPatternTitle());
			row.setAttribute("title", pr.getTitle());
			// The processed flag is shown as a fixed Russian label rather than a boolean.
			row.setAttribute("status", pr.isProcessed() ? "проведен" : "не проведен");
			row.setAttribute("count", String.valueOf(pr.getStringsCount()));
			row.setAttribute("errorCount", String.valueOf(pr.getErrorCount()));
			// The sum, count and error count are turned into text with String.valueOf.
			row.setAttribute("summa", String.valueOf(pr.getSumm()));
		}
	}
}
