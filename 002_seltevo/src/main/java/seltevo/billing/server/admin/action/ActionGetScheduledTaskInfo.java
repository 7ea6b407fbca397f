/*
 * Builds the response for the scheduled-task editor. When the "list" parameter is present, it
 * lists every scheduled class as id/title items. When a positive "id" is given, it adds a "task"
 * element with that task's schedule fields, class, priority, status, comment, date range and
 * parameter lines. The two branches are independent, so one request can fill both, either or
 * neither.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionGetScheduledTaskInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		// Only the parameter's presence matters; any value, even an empty one, triggers the class
		// list.
		if (this.getParameter("list", null) != null)
		{
			// загрузка списка всех классов 
			Element list = this.createElement(rootNode, "list");
			String query = "SELECT id, title FROM scheduled_class";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				addListItem(list, rs.getString(1), rs.getString(2));
			}
			rs.close();
			ps.close();
		}
		// Ids of zero or less, including the -1 default when "id" is absent, skip the task lookup
		// entirely.
		if (id > 0)
		{
			// загрузка задания
			String query = "SELECT mm, dm, dw, hh, min, class_id, prior, status, comment, date1, date2, params FROM scheduled_tasks WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				Element element = this.createElement(rootNode, "task");
				// The mm, dm, dw, hh and min columns are stored as packed longs and turned into
				// strings by Utils.unpackValues; the first three pass 1 as its second argument,
				// and hh and min pass 0.
				element.setAttribute("mm", Utils.unpackValues(rs.getLong(1), 1));
				element.setAttribute("dm", Utils.unpackValues(rs.getLong(2), 1));
				element.setAttribute("dw", Utils.unpackValues(rs.getLong(3), 1));
				element.setAttribute("hh", Utils.unpackValues(rs.getLong(4), 0));
				element.setAttribute("min", Utils.unpackValues(rs.getLong(5), 0));
				element.setAttribute("class_id", rs.getString(6));
				element.setAttribute("prior", rs.getString(7));
				element.setAttribute("status", rs.getString(8));
				element.setAttribute("comment", rs.getString(9));
				element.setAttribute("date1", formatDate(rs.getDate(10)));
				element.setAttribute("date2", formatDate(rs.getDate(11)));
				Element params = this.createElement(element, "params");
				// Both CR and LF are delimiters, and StringTokenizer drops empty tokens, so
				// "a=1\r\nb=2" yields exactly two row elements whatever the line-ending style.
				StringTokenizer st = new StringTokenizer(rs.getString(12), "\r\n");
				while (st.hasMoreTokens())
				{
					Element row = this.createElement(params, "row");
					this.createTextNode(row, st.nextToken());
				}
			}
			rs.close();
			ps.close();
		}
	}
}
