/*
 * Reads and writes rows of the bgs_group table, and reads user ids from bgs_user_group, over a
 * connection the caller supplies and this class never closes. Each method prepares one statement
 * and closes it in a finally block through ServerUtils.closeStatement. Any exception is printed
 * and swallowed, so a failed read returns an empty list or map, or null, and a failed write gives
 * the caller no sign. Every read fills Group objects through the same column mapper, so each query
 * must return the columns that mapper expects.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class GroupManager {

    private Connection con;

    public GroupManager(Connection con) {
        this.con = con;
    }

    /**
     * Returns all groups sorted by title. Each group is added to the list before its columns are
     * copied, so a failure midway returns whatever rows were read so far.
     */
    public List<Group> getGroupList() {
        List<Group> result = new ArrayList<Group>(20);
        PreparedStatement ps = null;
        try {
            String query = "SELECT * FROM bgs_group ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                result.add(group);
                loadFromRS(rs, group);
            }
            // Closing an already closed JDBC statement has no effect, so the second close in
            // finally does no harm on success.
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    /**
     * Runs the same query as getGroupList but keys the groups by id. The title ordering does not
     * survive in a HashMap, and on error the map holds only the rows read before it.
     */
    public Map<Integer, Group> getGroupMap() {
        Map<Integer, Group> result = new HashMap<Integer, Group>(20);
        PreparedStatement ps = null;
        try {
            String query = "SELECT * FROM bgs_group ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                loadFromRS(rs, group);
                result.put(group.getId(), group);
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public Group getGroupByID(int id) {
        Group result = null;
        PreparedStatement ps = null;
        try {
            String query = "SELECT * FROM bgs_group WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new Group();
                loadFromRS(rs, result);
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    /**
     * This statement deletes only the bgs_group row, and deleting an id that does not exist
     * changes nothing.
     */
    public void deleteGroup(int id) {
        PreparedStatement ps = null;
        try {
            String query = "DELETE FROM bgs_group WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
    }

    /**
     * An id of zero or less means insert; any other id means update by id. After an insert the
     * generated key is written back into the group, so the same object can later be updated. Only
     * title and comment are written here; contract-group fields go through updateGroupPermitions.
     */
    public void updateGroup(Group group) {
        PreparedStatement ps = null;
        try {
            String query = null;
            if (group.getId() <= 0) {
                query = "INSERT INTO bgs_group (title, comment) VALUES (?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE bgs_group SET title=?, comment=? WHERE id=?";
                ps = con.prepareStatement(query);
                // The id is bound third because in the UPDATE text the WHERE placeholder comes
                // after title and comment.
                ps.setInt(3, group.getId());
            }
            ps.setString(1, group.getTitle());
            ps.setString(2, group.getComment());
            ps.executeUpdate();
            // getId() still returns the pre-insert value here, so this test picks the same branch
            // as the one that chose INSERT.
            if (group.getId() <= 0) {
                group.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
    }

    /**
     * Shorthand that fixes the contract-group mode at 1.
     */
    public void updateGroupPermitions1(int gid, long contractGroups, List<Integer> pids) {
        updateGroupPermitions(gid, contractGroups, 1, pids);
    }

    /**
     * Stores the contract groups value, its mode and the pid list for an existing group, with the
     * list serialized by Utils.listToString. A gid of zero or less does nothing.
     */
    public void updateGroupPermitions(int gid, long contractGroups, int contractGroupsMode, List<Integer> pids) {
        PreparedStatement ps = null;
        try {
            String query = null;
            if (gid > 0) {
                query = "UPDATE bgs_group SET cgr=?, cgr_mode=?, pids=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setLong(1, contractGroups);
                ps.setInt(2, contractGroupsMode);
                ps.setString(3, Utils.listToString(pids));
                ps.setInt(4, gid);
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
    }

    /**
     * Returns the ids of users in the group; the list is empty when there are none or the query
     * fails.
     */
    public List<Integer> getGroupUsers(int groupID) {
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement ps = null;
        try {
            String query = "SELECT uid FROM bgs_user_group WHERE gid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, groupID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    /**
     * Needs the id, title, comment, cgr, cgr_mode and pids columns, which SELECT * supplies. The
     * pids text is turned back into a list by Utils.stringToIntegerList, the counterpart of
     * listToString in updateGroupPermitions.
     */
    private void loadFromRS(ResultSet rs, Group group) throws SQLException {
        group.setId(rs.getInt("id"));
        group.setTitle(rs.getString("title"));
        group.setComment(rs.getString("comment"));
        group.setContractGroups(rs.getLong("cgr"));
        group.setContractGroupsMode(rs.getInt("cgr_mode"));
        
        group.setPermittedContractPids(Utils.stringToIntegerList(rs.getString("pids")));
    }
}
