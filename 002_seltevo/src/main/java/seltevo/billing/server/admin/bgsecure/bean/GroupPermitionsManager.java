/*
 * Reads and replaces the set of actions granted to a group in bgs_group_action, over a connection
 * the caller supplies. Unlike GroupManager, it wraps any failure in a RuntimeException and
 * rethrows it instead of swallowing it.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupPermitionsManager {

    private Connection con;

    public GroupPermitionsManager(Connection con) {
        this.con = con;
    }

    public List<BGSAction> getGroupActions(int groupID) {
        List<BGSAction> result = new ArrayList<BGSAction>();
        try {
            String query = "SELECT * FROM bgs_group_action WHERE gid=?";
            // try-with-resources closes the statement, and with it its result set, even when
            // mapping a row throws.
            try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, groupID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                BGSAction action = new BGSAction();
                loadFromRS(rs, action);
                result.add(action);
            }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Replaces rather than merges. Every row for the group is deleted first, then each value is
     * inserted through one prepared statement with gid bound once. A null list leaves the group
     * with no actions, and duplicates are inserted as given. Whether the delete and the inserts
     * commit together depends on the auto-commit setting of the caller's connection.
     */
    public void updateGroupActions(int groupID, List<BGSAction> values) {
        try {
            String query = "DELETE FROM bgs_group_action WHERE gid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, groupID);
            ps.executeUpdate();
            ps.close();
            if (values != null) {
                query = "INSERT INTO bgs_group_action ( gid, mid, aid ) VALUES (?, ?, ?)";
                ps = con.prepareStatement(query);
                ps.setInt(1, groupID);
                for (BGSAction action : values) {
                    ps.setString(2, action.mid);
                    ps.setInt(3, action.actionID);
                    ps.executeUpdate();
                }
                ps.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps column aid to actionID and column mid to mid.
     */
    private void loadFromRS(ResultSet rs, BGSAction action) throws SQLException {
        action.mid = rs.getString("mid");
        action.actionID = rs.getInt("aid");
    }
}
