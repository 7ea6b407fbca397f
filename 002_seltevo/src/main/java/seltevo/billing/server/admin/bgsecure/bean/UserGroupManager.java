/*
 * Reads and replaces the user-to-group links in the bgs_user_group table, over a connection owned
 * by the caller that this class never closes.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class UserGroupManager {
	
	private Connection con;
	
	public UserGroupManager(Connection con) {
		this.con = con;
		
	}
	
	/**
	 * Returns the group ids of one user. On an error the stack trace is printed and the ids read
	 * so far are returned, so an empty list can mean no groups or a failed query.
	 */
	public List<Integer> getUserGroups(int uid) {
		
		List<Integer> result = new ArrayList<Integer>(100);
		
		try {
			
			String query = "SELECT gid FROM bgs_user_group WHERE uid=?";
				
			try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, uid);
			ResultSet rs = ps.executeQuery();
			
			while(rs.next()) {
				
				result.add(rs.getInt(1));
				
			}
			
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}

  /**
   * Replaces all of the user's groups: an empty list removes them all, and duplicates are inserted
   * again. An error is thrown on to the caller.
   */
  public void updateUserGroups(int userID, List<Integer> values) {

    try {

      String query = "DELETE FROM bgs_user_group WHERE uid=?";

      try (PreparedStatement ps = con.prepareStatement(query)) {
      ps.setInt(1, userID);
      ps.executeUpdate();
      }

      query = "INSERT INTO bgs_user_group (uid, gid) VALUES (?, ?)";
      try (PreparedStatement ps = con.prepareStatement(query)) {
      ps.setInt(1, userID);
      // Each id is one insert on the same statement, with uid bound once before the loop.
      for (Integer code : values) {
        ps.setInt(2, code);
        ps.executeUpdate();
      }
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
	
}
