package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionSQLEditorTemplateSave extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        PreparedStatement ps;

        boolean all = getBooleanParameter("all");
        String title = getParameter("title");
        String text = getParameter("text");

        // The template is keyed by title and owner, and "all" stores it as shared (user_id -1). If
        // no row was updated, a new one is inserted, so one title can exist once as shared and
        // once per user.
        String query = "UPDATE sql_template SET text=? WHERE title=? AND user_id=?";
        ps = con.prepareStatement(query);
        int index = 1;
        ps.setString(index++, text);
        ps.setString(index++, title);
        ps.setInt(index++, all ? -1 : userID);
        if (ps.executeUpdate() == 0) {
            ps.close();

            query = "INSERT sql_template SET text=?, title=?, user_id=?";
            ps = con.prepareStatement(query);
            index = 1;
            ps.setString(index++, text);
            ps.setString(index++, title);
            ps.setInt(index++, all ? -1 : userID);
            ps.executeUpdate();
        }
        ps.close();
    }
}
