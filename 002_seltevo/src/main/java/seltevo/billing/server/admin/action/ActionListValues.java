/*
 * For a positive "pid", lists the rows of contract_parameter_type_7_values with that pid as
 * id/title items sorted by title. The values element is added before the check, so it is always
 * present, even when pid is missing or not positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionListValues extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element values = createElement(rootNode, "values");
		int pid = getIntParameter("pid",-1);
		if (pid > 0)
		{
			String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, pid);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				addListItem(values, rs.getString(1), rs.getString(2));
			}
			ps.close();
		}
	}
}
