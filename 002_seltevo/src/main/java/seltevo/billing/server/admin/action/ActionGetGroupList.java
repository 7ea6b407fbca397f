/*
 * Lists all user groups sorted by name as table rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionGetGroupList extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("SELECT gr_code, gr_name FROM user_group ORDER BY gr_name");
		while(rs.next()){
			Element element = createElement(data, "row");
			// Each row carries the code and the name twice, once as f0/f1 and once as id/title.
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1", rs.getString(2));
			element.setAttribute("id", rs.getString(1));
			element.setAttribute("title", rs.getString(2));
		}
		rs.close();
		st.close();
	}
}
