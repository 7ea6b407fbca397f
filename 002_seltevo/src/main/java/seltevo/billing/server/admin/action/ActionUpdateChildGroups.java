/*
 * Replaces the set of child groups under one parent group. When gid is positive and childs is
 * given, every user_group_entry row with that parent is deleted, then one row is inserted for each
 * comma-separated child code.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateChildGroups extends ActionBase {
    public void doAction() throws SQLException, BGException {
        int gid = getIntParameter("gid", -1);
        String childs = getParameter("childs");
        if(gid>0 && childs!=null) {
            // Deleting first makes the request a full replacement; an empty childs string leaves
            // the parent with no children.
            String query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);
            ps.executeUpdate();
            ps.close();
            query = "INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?";
            ps = con.prepareStatement(query);
            // The parent code is bound once and stays set across executions; only the child code
            // changes for each row.
            ps.setInt(2, gid);
            StringTokenizer st = new StringTokenizer(childs, ",");
            while(st.hasMoreTokens()) {
                String childCode = st.nextToken().trim();
                // Tokens are trimmed, so "3, 5" yields 3 and 5. A non-numeric token throws
                // NumberFormatException, and rows inserted before it stay written.
                ps.setInt(1, Integer.parseInt(childCode));
                ps.executeUpdate();
            }
            ps.close();
        }
    }
}
