/*
 * Lists the module actions stored in user_module_action as item elements sorted by description.
 * The list is limited to one module when the "mod" parameter is given.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModuleAct extends ActionBase 
{
	@Override
    public void doAction() throws SQLException, BGException
	{
		String mod = getParameter("mod");
		
		Element actions = createElement(rootNode,"actions");
		
		String query = null;
		
		if (mod==null)
			query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
		else
			query = "SELECT id, description, module, action FROM user_module_action WHERE module=? ORDER BY description";
			
		PreparedStatement ps = con.prepareStatement(query);
		// The placeholder exists only in the filtered query, so it is bound only when mod is
		// present.
		if (mod!=null) ps.setString(1,mod);
		
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Element element = createElement(actions,"item");
			element.setAttribute("id", rs.getString(1));
			// The title combines the module and the action, for example "card + view", and the
			// description goes to des.
			element.setAttribute("title", rs.getString(3)+" + "+rs.getString(4));
			element.setAttribute("mod", rs.getString(3));
			element.setAttribute("act", rs.getString(4));
			element.setAttribute("des", rs.getString(2));
		}
		rs.close();
		ps.close();
	}
}
