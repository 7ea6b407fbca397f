/*
 * Adds or renames a value in contract_parameter_type_7_values. Id "new" inserts a value under
 * parameter pid, and any other id renames that row. Nothing happens unless id is given, pid is
 * positive and title is non-empty.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionUpdateListValue extends ActionBase {
    public void doAction() throws SQLException, BGException {
        String id = getParameter("id");
        // pid defaults to 1 when absent, so a new value sent without pid is attached to parameter
        // 1.
        int pid = getIntParameter("pid", 1);
        String title = getParameter("title");
        if(id!=null && pid>0 && title!=null && title.length()>0) {
            String query=null;
            PreparedStatement ps=null;
            if(id.equals("new")) {
                query = "INSERT INTO contract_parameter_type_7_values ( pid, title ) VALUES (?, ?)";
                ps = con.prepareStatement(query);
                ps.setInt(1, pid);
                ps.setString(2, title);
                ps.executeUpdate();
            } else {
                query = "UPDATE contract_parameter_type_7_values SET title=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setString(1, title);
                // The update does not write pid, so a value keeps its parameter; the id string is
                // bound as given.
                ps.setString(2, id);
                ps.executeUpdate();
            }
            if(ps!=null) {
                ps.close();
            }
        }
    }
}
