/*
 * Supplies the filter lists for a log view. The users list opens with an "any" entry with an empty
 * id. The modules list has an "any" entry with id "-", four fixed module names, then the distinct
 * modules from the module table. The actions list covers every user module action with its module,
 * action and description.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionLogViewer extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{

		Element users = createElement(rootNode, "users");
		// The empty-id item is added before the query, so it always comes ahead of the real users,
		// which are sorted by login.
		addListItem(users, "", "Любой");
		// The label is built in SQL as "login [ name ]"; for example, login "op1" with name
		// "Operator" gives "op1 [ Operator ]".
		String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			addListItem(users, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();

		Element modules = createElement(rootNode, "modules");
		addListItem(modules, "-", "Любой");
		addListItem(modules, "admin", "admin");
		addListItem(modules, "tariff", "tariff");
		addListItem(modules, "service", "service");
		addListItem(modules, "contract", "contract");

		// Table modules are appended after the fixed entries and are not checked against them, so
		// a module named like a fixed entry appears twice.
		query = "SELECT DISTINCT name, title FROM module ORDER BY title";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();
		while (rs.next())
		{
			addListItem(modules, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();

		query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();
		Element actions = createElement(rootNode, "actions");
		while (rs.next())
		{
			Element item = createElement(actions, "item");
			item.setAttribute("id", rs.getString(1));
			// String.valueOf writes a null module as the text "null"; module "admin" with action
			// "list" gives the title "admin + list".
			item.setAttribute("title", new StringBuilder(String.valueOf(rs.getString(3))).append(" + ").append(rs.getString(4)).toString());
			item.setAttribute("mod", rs.getString(3));
			item.setAttribute("des", rs.getString(2));
			item.setAttribute("act", rs.getString(4));
		}
		rs.close();
		ps.close();
	}
}
