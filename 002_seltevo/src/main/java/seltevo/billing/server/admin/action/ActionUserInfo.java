/*
 * Looks up one user by id and writes their login, name, descr and laf as attributes of a user
 * element added under rootNode.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionUserInfo extends ActionBase {
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if(id==-1) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
        // The element is created before the query, so an id with no matching row still yields an
        // empty user element.
        Element user = createElement(rootNode, "user");
        String query = "SELECT login, name, descr, laf FROM user WHERE id=?";
        PreparedStatement ps=con.prepareStatement(query);
        ps.setInt(1, id);
        ResultSet rs=ps.executeQuery();
        // If several rows match, each overwrites the attributes, so the last row's values remain.
        while(rs.next()) {
            user.setAttribute("login", rs.getString(1));
            user.setAttribute("name", rs.getString(2));
            user.setAttribute("descr", rs.getString(3));
            user.setAttribute("laf", rs.getString(4));
        }
        rs.close();
        ps.close();
    }
}
