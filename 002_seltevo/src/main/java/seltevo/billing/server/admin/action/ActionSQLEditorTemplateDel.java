package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.sql.Statement;

public class ActionSQLEditorTemplateDel extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // Without an id parameter the DELETE runs with id=-1.
        int id = getIntParameter("id", -1);

        String query = "DELETE FROM sql_template WHERE id=" + id;
        try (Statement st = con.createStatement()) {
            st.executeUpdate(query);
        }
    }
}
