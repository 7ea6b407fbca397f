/*
 * Rewrites one user's direct action rights and group memberships in one request. For each
 * comma-separated list, all existing rows of the user are deleted and one row is inserted per
 * trimmed token: actions go to user_user_access and groups to user_group_member. Nothing runs
 * unless uid is positive and both lists are given.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateUserActionsAndGroups extends ActionBase {
    @Override
	public void doAction() throws SQLException, BGException {
        int uid = getIntParameter("uid", -1);
        String actions = getParameter("actions", null);
        String groups = getParameter("groups", null);
        // Both parameters must be present, though either may be empty; an empty string clears that
        // table's rows for the user.
        if(uid>0 && actions!=null && groups!=null) {
            String query = "DELETE FROM user_user_access WHERE user_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            ps.executeUpdate();
            ps.close();
            // Inserts name no columns and rely on table column order, with the user id first.
            query = "INSERT INTO user_user_access VALUES ( ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            StringTokenizer st = new StringTokenizer(actions, ",");
            while(st.hasMoreTokens()) {
                String actionId = st.nextToken().trim();
                ps.setString(2, actionId);
                ps.executeUpdate();
            }
            ps.close();

            // The group rewrite runs only after the action rewrite finishes; an exception there
            // leaves memberships untouched.
            query = "DELETE FROM user_group_member WHERE user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            ps.executeUpdate();
            ps.close();
            query = "INSERT INTO user_group_member VALUES ( ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            st = new StringTokenizer(groups, ",");
            while(st.hasMoreTokens()) {
                String groupId = st.nextToken().trim();
                ps.setString(2, groupId);
                ps.executeUpdate();
            }
            ps.close();
        }
    }
}
