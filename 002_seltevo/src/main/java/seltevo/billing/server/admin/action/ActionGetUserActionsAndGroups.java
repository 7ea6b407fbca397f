/*
 * Works only for a positive "uid". It reads the user's action ids from user_user_access and passes
 * them to getModulesActions. It then writes a "groups" element listing every user group, marking
 * the groups the user belongs to with selected="1". Without a positive uid nothing is added to the
 * response.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionGetUserActionsAndGroups extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int uid = getIntParameter("uid", -1);
		if( uid > 0 )
		{
			// права пользователя
			String query = "SELECT ma_id FROM user_user_access WHERE user_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, uid);
			Vector<String> userActions = new Vector<String>();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				userActions.add(rs.getString(1));
			}
			rs.close();
			ps.close();
			getModulesActions(userActions);
			query = "SELECT gr_code FROM user_group_member WHERE user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			// The member codes are gathered before the group list is read, so each group row can
			// be checked against them in a single pass.
			Vector<String> userGroups = new Vector<String>();
			while (rs.next())
			{
				userGroups.add(rs.getString(1));
			}
			rs.close();
			ps.close();
			
			// <groups>
			Element groups = createElement(rootNode, "groups");
			query = "SELECT gr_code, gr_name FROM user_group";
			ps = con.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next())
			{
				Element item = createElement(groups, "item");
				String groupID = rs.getString(1);
				item.setAttribute("id", groupID);
				item.setAttribute("title", rs.getString(2));
				// Membership is tested by string equality with the gr_code values read above;
				// groups the user is not in get no selected attribute at all rather than "0".
				if (userGroups.contains(groupID))
				{
					item.setAttribute("selected", "1");
				}
			}
			rs.close();
			ps.close();
		}
	}
}
