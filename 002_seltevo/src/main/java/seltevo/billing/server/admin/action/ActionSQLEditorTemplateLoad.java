package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionSQLEditorTemplateLoad extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        PreparedStatement ps;
        ResultSet rs;
        Element type;

        int index = 1;
        // Only the text column is returned. An unknown or missing id (-1) adds no "template"
        // element at all, so the response may be empty.
        int id = getIntParameter("id", -1);
        String query = "SELECT * FROM sql_template WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(index ++, id);
        rs = ps.executeQuery();
        if (rs.next()) {
            type = createElement(rootNode, "template");
            type.setAttribute("text", rs.getString("text"));
        }
        rs.close();
        ps.close();
    }
}
