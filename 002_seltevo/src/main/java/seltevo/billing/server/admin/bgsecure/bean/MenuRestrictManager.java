package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ограничения меню клиента для пользователей (bgs_user_menu) и групп (bgs_group_menu).
 * Ключ ограничения - "menuId" или "menuId.itemId", hide=1 скрывает, hide=0 показывает.
 */
public class MenuRestrictManager
{
	private Connection con;

	public MenuRestrictManager( Connection con )
	{
		this.con = con;
	}

	public Map<String, Boolean> getMenuRestrictionsForUser( int userId )
		throws SQLException
	{
		return getRestrictions( "SELECT menu_id, hide FROM bgs_user_menu WHERE uid=? ORDER BY menu_id", userId );
	}

	public Map<String, Boolean> getMenuRestrictionsForGroup( int groupId )
		throws SQLException
	{
		return getRestrictions( "SELECT menu_id, hide FROM bgs_group_menu WHERE gid=? ORDER BY menu_id", groupId );
	}

	/**
	 * Restrictions of the user and of every group the user belongs to.
	 */
	public RestrictionMap getMenuAccessListForUser( Integer userId )
		throws SQLException
	{
		List<Map<String, Boolean>> groups = new ArrayList<Map<String, Boolean>>();
		for( Integer groupId : new UserGroupManager( con ).getUserGroups( userId ) )
		{
			groups.add( getMenuRestrictionsForGroup( groupId ) );
		}
		return new RestrictionMap( getMenuRestrictionsForUser( userId ), groups );
	}

	/**
	 * Sets the restriction; an existing one for the same menu id is replaced.
	 */
	public void addUserMenuRestriction( int userId, String menuId, boolean hide )
		throws SQLException
	{
		update( "INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE hide=VALUES(hide)", userId, menuId, hide );
	}

	public void addGroupMenuRestriction( int groupId, String menuId, boolean hide )
		throws SQLException
	{
		update( "INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE hide=VALUES(hide)", groupId, menuId, hide );
	}

	public void deleteUserMenuRestriction( int userId, String menuId )
		throws SQLException
	{
		update( "DELETE FROM bgs_user_menu WHERE uid=? AND menu_id=?", userId, menuId, null );
	}

	public void deleteGroupMenuRestriction( int groupId, String menuId )
		throws SQLException
	{
		update( "DELETE FROM bgs_group_menu WHERE gid=? AND menu_id=?", groupId, menuId, null );
	}

	private Map<String, Boolean> getRestrictions( String query, int id )
		throws SQLException
	{
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.put( rs.getString( 1 ), rs.getInt( 2 ) > 0 );
			}
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	/**
	 * hide is bound as the third parameter only when given.
	 */
	private void update( String query, int id, String menuId, Boolean hide )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			if( hide != null )
			{
				ps.setInt( 3, hide ? 1 : 0 );
			}
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
