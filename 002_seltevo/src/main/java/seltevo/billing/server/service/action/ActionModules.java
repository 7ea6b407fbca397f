/*
 * Lists module instances ordered by title as list items with id, title and name. When the name
 * parameter is given, only modules with exactly that name are listed.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModules
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element modules = createElement(rootNode, "modules");

		String name = getParameter("name");
		
		StringBuffer query = new StringBuffer("SELECT id, title, name FROM module ");
		
		// The WHERE clause and its binding below use the same null check, so the placeholder and
		// the bound value always match.
		if(name != null)
		{
			query.append(" WHERE name=? ");
		}
		
		query.append(" ORDER BY title ");
		
		PreparedStatement st = con.prepareStatement(query.toString());
		if(name != null)
		{
			st.setString(1, name);
		}
		ResultSet rs = st.executeQuery();
		while(rs.next())
		{
			Element item = addListItem(modules, "module", rs.getString(1), rs.getString(2));
			item.setAttribute("name", rs.getString(3));
		}
		rs.close();
		st.close();
	}
}
