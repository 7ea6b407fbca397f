/*
 * Reads and replaces the rows of table bgs_user_action for one user ID, mapping each row's mid and
 * aid columns to a BGSAction. Every SQL or other failure is rethrown wrapped in a
 * RuntimeException.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * пользовательские роли
 *
 */
public class UserPermitionsManager 
{
    private Connection con;
    
    public UserPermitionsManager(Connection con)
    {
        this.con = con;
    }
    
    /**
     * Returns one BGSAction per matching row in result-set order, or an empty list when the user
     * has none.
     */
    public List<BGSAction> getUserActions( int uid )
    {
        List<BGSAction> result = new ArrayList<BGSAction>();
        
        try {
            String query = "SELECT * FROM bgs_user_action WHERE uid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, uid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() ){
                BGSAction action = new BGSAction();
                loadFromRS( rs, action );
                result.add( action );
            }
            ps.close();

            return result;
        } catch (Exception e) {
            throw new RuntimeException( e );
        }
    }
    
    /**
     * Replaces the set rather than merging into it: it deletes every row for uid and then inserts
     * one row per list element, so an empty list leaves the user with none and duplicate elements
     * become duplicate rows. The delete and the inserts are separate statements, so whether they
     * act as one unit depends on the connection's auto-commit setting.
     */
    public void updateUserActions( int uid, List<BGSAction> values )
    {
        try {
            String query = "DELETE FROM bgs_user_action WHERE uid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, uid );
            ps.executeUpdate();
            ps.close();
            
            query = "INSERT INTO bgs_user_action ( uid, mid, aid ) VALUES (?, ?, ?)";
            ps = con.prepareStatement( query );
            // The uid is bound once for the whole loop; only mid and aid are rebound for each row.
            ps.setInt( 1, uid );
            for( BGSAction action : values ){
                ps.setString( 2, action.mid );
                ps.setInt( 3, action.actionID );
                ps.executeUpdate();
            }
            ps.close();

            return;
        } catch (Exception e) {
            throw new RuntimeException( e );
        }
    }
    
    private void loadFromRS(ResultSet rs, BGSAction action) throws SQLException {
        action.mid = rs.getString( "mid" );
        action.actionID = rs.getInt( "aid" );
    }
}
