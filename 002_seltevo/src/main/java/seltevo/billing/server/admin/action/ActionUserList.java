/*
 * Lists all users ordered by name, adding one user element per row under a users element on
 * rootNode.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionUserList extends ActionBase {
    @Override
	public void doAction() throws SQLException, BGException {
        Element users = createElement(rootNode, "users");
        String query = "SELECT id, login, name, descr FROM user ORDER BY name";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while(rs.next()) {
            Element user = createElement(users, "user");
            user.setAttribute("id", rs.getString(1));
            user.setAttribute("login", rs.getString(2));
            user.setAttribute("name", rs.getString(3));
            user.setAttribute("descr", rs.getString(4));
            // The name column is written to title as well as name, so both attributes carry the
            // same value.
            user.setAttribute("title", rs.getString(3));
        }
        rs.close();
        st.close();
    }
}
