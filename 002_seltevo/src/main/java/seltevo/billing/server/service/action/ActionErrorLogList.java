/*
 * Lists error log entries from one monthly table, page by page, or returns the list of logs to
 * choose from when no log is chosen. mid 0 selects the contract error table. A positive mid
 * selects the data error table filtered to that module, optionally narrowed by source. Either can
 * be narrowed by a date range. A count query sets the page's record count, then the same WHERE
 * clause with a LIMIT returns the current page. Both queries run only if the month table exists;
 * otherwise the count is 0 and no error elements are written.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetErrorLogModulesEvent;
import ru.seltevo.common.model.Page;

public class ActionErrorLogList
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);
		Date date1 = getDateParameter("date1", null);
		Date date2 = getDateParameter("date2", null);
		Page page = getPage();

		int sourceid = getIntParameter("sourceid", -1);
		
		// mid -1 (a missing parameter) means no log is chosen yet. The selector holds a
		// placeholder, the general log as 0, and each module returned by the
		// GetErrorLogModulesEvent request.
		if(mid == -1)
		{
			Element services = createElement(rootNode, "services");
			addListItem(services, "service", "-1", "Выберите журнал");
			addListItem(services, "service", "0", "Общий журнал");
			
			GetErrorLogModulesEvent event = new GetErrorLogModulesEvent();
			event = EventProcessor.getInstance().request( event );

			for(BGModule mod : event.getModulesList())
				addListItem(services, "service", "" + mod.getId(), mod.getTitle());
			
			return;
		}
		
		// The month table is chosen from date1 alone, or from the current date when date1 is
		// absent. The name is the prefix plus a yyyyMM suffix, so a range that spans several
		// months reads only the month of date1.
		String yyyymm = TimeUtils.format(date1 == null ? new Date() : date1, "yyyyMM");
		String tableName = (mid == 0 ? "contract_error_" : "data_log_error_") + yyyymm;
		String query = "SELECT count(*) FROM " + tableName;
		// "WHERE 1=1" lets each filter be appended with AND, whichever filters are present.
		String where = " WHERE 1=1"; 
		
		if(mid > 0)
		{
			where += " AND mid=?";
			// sourceid narrows the results only when mid is positive; with mid 0 it is ignored.
			if(sourceid > 0)
				where += " AND source_id=?";
		}

		if(date1 != null)
			where += " AND dt>=?";
		
		if(date2 != null)
			where += " AND dt<=?";
		
		int all = 0;
		if(tableExists(tableName))
		{
			// Placeholders are bound in the order the conditions were appended: mid, sourceid,
			// date1, date2. Any change to the where string must keep this order in step.
			int index = 1;
			PreparedStatement ps = con.prepareStatement(query + where);
			
			if(mid > 0)
			{
				ps.setInt(index++, mid);
				if(sourceid > 0)
					ps.setInt(index++, sourceid);
			}
			
			
			if(date1 != null)
			{
				ps.setDate(index++, convertDateToSQL(date1));
			}
			
			if(date2 != null)
			{
				ps.setDate(index++, convertDateToSQL(date2));
			}
			
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				all = rs.getInt(1);
			}
			rs.close();
			ps.close();
		}
		
		page.setRecordCount(all);
		
		Element errorMessages = createElement(rootNode, "errorMessages");
		
		errorMessages.setAttribute("all", ""+all);
		setPageAttribute(errorMessages, page);
		
		query = "SELECT id, dt, hh, msg_title FROM " + tableName;
		if(tableExists(tableName))
		{
			int index = 1;
			ResultSet rs = null;
			
			// "LIMIT ?, ?" takes an offset and a row count, so the last two placeholders receive
			// the page's first record number and the page size, after the filter values.
			PreparedStatement ps = con.prepareStatement(query + where + " LIMIT ?, ?");

			if(mid > 0)
			{
				ps.setInt(index++, mid);
				if(sourceid > 0)
					ps.setInt(index++, sourceid);
			}
			
			if(date1 != null)
				ps.setDate(index++, convertDateToSQL(date1));			
			if(date2 != null)
				ps.setDate(index++, convertDateToSQL(date2));			
			
			ps.setInt(index++, page.getPageFirstRecordNumber());
			ps.setInt(index++, page.getPageSize());
			
			rs = ps.executeQuery();
			while(rs.next())
			{
				Element error = createElement(errorMessages, "error");
				error.setAttribute("id", rs.getString(1));
				error.setAttribute("dt", rs.getString(2));
				error.setAttribute("hh", rs.getString(3));
				error.setAttribute("title", rs.getString(4));
			}
			
			rs.close();
			ps.close();
		}
	}
}
