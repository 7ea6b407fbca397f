/*
 * Replaces the access list of a user group. When gid is positive and actions is given, all
 * user_group_access rows for gid are deleted, then one row is inserted for each comma-separated
 * action id.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateGroupActions extends ActionBase {
    @Override
	public void doAction() throws SQLException, BGException {
        int gid = getIntParameter("gid", -1);
        String actions = getParameter("actions", null);
        if(gid>0 && actions!=null) {
            String query = "DELETE FROM user_group_access WHERE gr_code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);
            ps.executeUpdate();
            ps.close();
            // The insert names no columns, so it relies on the table's column order putting the
            // group code first and the action id second.
            query = "INSERT INTO user_group_access VALUES( ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, gid);
            StringTokenizer st = new StringTokenizer(actions, ",");
            while(st.hasMoreTokens()) {
                String actionId = st.nextToken().trim();
                // Action ids are trimmed and bound as strings; an empty actions string leaves the
                // group with no access rows.
                ps.setString(2, actionId);
                ps.executeUpdate();
            }
            ps.close();
        }
    }
}
