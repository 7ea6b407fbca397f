/*
 * Saves an item in a directory table chosen by mode, where getTable maps mode to a table name and
 * the SQL shape depends on mode. Modes 0, 1 and 10 write title, flag, type and up, and also
 * support moving items under a new parent. Mode 17 stores a title with a pattern, mode 8 also sets
 * gid on update, and other modes store only a title. An id of "new" inserts, while any other id
 * updates that row.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem extends ActionDirectoryBase {
    @Override
	public void doAction() throws SQLException, BGException {
        String id = getParameter("id");
        String title = getParameter("title");
        int edit = getIntParameter("edit", 0);
        if(id==null || title==null) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
        // The mode also decides which columns are written below, so the table getTable returns has
        // to have the columns used by its mode's branch.
        int mode = getIntParameter("mode", -1);
        String table = getTable(mode);
        if(table==null) {
            throw new BGException("Table not found, mode="+mode);
        }
        // These modes keep a tree through the up column, with edit written into flag.
        if(mode==0 || mode==1 || mode==10) {
        	// With update=move, id names the target parent and ids lists the items to move.
        	if("move".equals(getParameter("update"))){
        		move(getParameter("ids"), Utils.parseInt(id, -1), table);
        	}else{
	            int type = getIntParameter("type", 0);
	            if("new".equals(id)) {
	                // The parent id comes from uid; a negative or missing uid ends the request
	                // without inserting.
	                int up = getIntParameter("uid", -1);
	                if(up<0) {
	                    return;
	                }
	                String query = "INSERT "+table+" ( title, flag, type, up ) VALUES ( ?, ?, ?, ? )";
	                PreparedStatement ps = con.prepareStatement(query);
	                ps.setString(1, title);
	                ps.setInt(2, edit);
	                ps.setInt(3, type);
	                ps.setInt(4, up);
	                ps.executeUpdate();
	                ps.close();
	            } else {
	                // An ID below zero ends the request without an update.
	                int ID = Utils.parseInt(id, -1);
	                if(ID<0) {
	                    return;
	                }
	                String query = "UPDATE "+table+" SET title=?, flag=?, type=? WHERE id=?";
	                PreparedStatement ps = con.prepareStatement(query);
	                ps.setString(1, title);
	                ps.setInt(2, edit);
	                ps.setInt(3, type);
	                ps.setInt(4, ID);
	                ps.executeUpdate();
	                ps.close();
	            }
        	}
        }else{
        	if(mode == 17){
        		// The pattern defaults to an empty string when absent.
        		String pattern = getParameter("pattern","");
        		if("new".equals(id)) {
	                String query = "INSERT "+table+" (title,pat) VALUES (?, ?)";
	                PreparedStatement ps = con.prepareStatement(query);
	                ps.setString(1, title);
	                ps.setString(2, pattern);
	                ps.executeUpdate();
	                ps.close();
	            } else {
	                String query = "UPDATE "+table+" SET title=?, pat=? WHERE id=?";
	                PreparedStatement ps = con.prepareStatement(query);
	                ps.setString(1, title);
	                ps.setString(2, pattern);
	                // Here id is bound as a string, so no numeric check happens before the update.
	                ps.setString(3, id);
	                ps.executeUpdate();
	                ps.close();
	                // After an existing pattern row is updated, a CommentUpdater task for this id
	                // is queued through RunTaskDataManager; inserts queue nothing.
	                new RunTaskDataManager(con).addTask(new CommentUpdater(Utils.parseInt(id)));
	            }	        		
	        }else{
            if("new".equals(id)) {
                String query = "INSERT "+table+" ( title) VALUES ( ?)";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.executeUpdate();
                ps.close();
            } else {
                int ID = Utils.parseInt(id, -1);
                if(ID<0) {
                    return;
                }
                if(mode==8) {
                    // Mode 8 also writes gid, which defaults to 0 when absent.
                    int gid = getIntParameter("gid", 0);
                    String query = "UPDATE "+table+" SET title=?, gid=? WHERE id=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, gid);
                    ps.setInt(3, ID);
                    ps.executeUpdate();
                    ps.close();
                } else {
                    String query = "UPDATE "+table+" SET title=? WHERE id=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, ID);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        }
        }
    }
    /**
     * Re-parents each item in ids under item id, skipping moves that would put an ancestor of the
     * target beneath it. The target must have type 1, otherwise nothing moves. A target id with no
     * row is replaced by 0 and no ancestors are collected, so every listed item gets up 0. SQL
     * errors are printed and not rethrown.
     */
    public void move(String ids,int id,String table){
    	List<Integer> idList = Utils.stringToIntegerList(ids);
    	try{
    		PreparedStatement ps = con.prepareStatement("SELECT up, type FROM "+table+" WHERE id=?");
    		ps.setInt(1, id);
    		HashSet<Integer> parentIds = new HashSet<Integer>();
    		ResultSet rs = ps.executeQuery();
    		if(rs.next()){
    			// Only a target of type 1 can take children.
    			if(rs.getInt(2) != 1){ rs.close(); ps.close(); return; }
    			int parentId = rs.getInt(1);
    			// Walks up from the target's parent, collecting each ancestor id until a lookup
    			// finds no row. For example, target 5 with up 3, where row 3 has up 0 and there is
    			// no row 0, gives ancestors {3, 0}.
    			while(true){
    				parentIds.add(parentId);
    				ps.setInt(1, parentId);
    				rs.close();
    				rs = ps.executeQuery();
    				if(rs.next()){
    					parentId = rs.getInt(1);
    				}else{
    					break;
    				}
    			}
    		}else{
    			id = 0;
    		}
    		rs.close();
    		ps.close();
    		// id!=? keeps the target from becoming its own parent; the ancestor check below covers
    		// the rest.
    		ps = con.prepareStatement("UPDATE "+table+" SET up=? WHERE id!=? AND id=?");
    		ps.setInt(1, id);
    		ps.setInt(2, id);
    		for(Integer i:idList){
    			// Skipping ancestors means an item is never placed under one of its own
    			// descendants.
    			if(!parentIds.contains(i)){
    				ps.setInt(3, i);
    				ps.executeUpdate();
    			}
    		}
    		ps.close();
    	}catch(SQLException e){
    		e.printStackTrace();
    	}
    }
}
