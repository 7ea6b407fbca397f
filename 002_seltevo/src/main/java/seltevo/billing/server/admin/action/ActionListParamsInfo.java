/*
 * Lists the contract parameters whose pt column equals 7 as id/title items under a "params"
 * element, in the order the database returns them, since the query has no ORDER BY.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionListParamsInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element params = createElement(rootNode, "params");
		String query = "SELECT id, title FROM contract_parameters_pref WHERE pt=7";
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			addListItem(params, rs.getString("id"), rs.getString("title"));
		}
		rs.close();
		ps.close();
	}
}
