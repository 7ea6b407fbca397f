/*
 * Writes the name of the user group with the requested id as the title attribute of a "group"
 * element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetGroupTitle extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		Element group = createElement(rootNode, "group");
		PreparedStatement ps = con.prepareStatement("SELECT gr_name FROM user_group WHERE gr_code=?");
		// A missing id is bound as -1.
		ps.setInt(1, getIntParameter("id", -1));
		ResultSet rs = ps.executeQuery();
		// When no row matches, the title attribute is never set; if several rows match, the last
		// one wins.
		while(rs.next()){
			group.setAttribute("title", rs.getString(1));
		}
		
		rs.close();
		ps.close();
	}
}
