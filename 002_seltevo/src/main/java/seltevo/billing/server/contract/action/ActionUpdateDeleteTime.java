/*
 * Writes one row of contract_delete_time from request parameters. If id is "new", a row of name,
 * time, group, two dates and comment is inserted. Otherwise the row with the given id is updated
 * with those six values. A missing id ends the action with no database access.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateDeleteTime extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id = getParameter("id");
		String name = getParameter("name");
		String time = getParameter("time");
		String gr = getParameter("gr");
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");
		String comment = getParameter("comment", "");
		
		if (id == null)
			return;

		// ps is assigned in both branches, so the single close after them covers either statement.
		PreparedStatement ps;
		if ("new".equals(id))
		{
			String query = "INSERT INTO contract_delete_time ( name, time, gr, date1, date2, comment) values ( ?, ?, ?, ?, ?, ?)";
			ps = con.prepareStatement(query);
			// name must be sent, since it is trimmed before binding here and in the update branch.
			ps.setString(1, name.trim());
			ps.setString(2, time);
			ps.setString(3, gr);
			ps.setDate(4, convertDateToSQL(date1));
			ps.setDate(5, convertDateToSQL(date2));
			ps.setString(6, comment);
			ps.executeUpdate();
		}
		else
		{
			String query = "UPDATE contract_delete_time SET name=?, time=?, gr=?, date1=?, date2=?, comment=? WHERE id=? ";
			ps = con.prepareStatement(query);
			ps.setString(1, name.trim());
			ps.setString(2, time);
			ps.setString(3, gr);
			ps.setDate(4, convertDateToSQL(date1));
			ps.setDate(5, convertDateToSQL(date2));
			ps.setString(6, comment);
			// The id fills the seventh placeholder, the one in the WHERE clause.
			ps.setString(7, id);
			ps.executeUpdate();
		}
		ps.close();
	}
}
