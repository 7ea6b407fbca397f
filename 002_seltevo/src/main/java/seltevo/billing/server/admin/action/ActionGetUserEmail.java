/*
 * Answers with a single "userEmail" element whose value is the email of the user whose id is in
 * the inherited userID field.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetUserEmail extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{

		String query = "SELECT email FROM user WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, userID);
		ResultSet rs = ps.executeQuery();
		// Starts as an empty string so that, when no user row exists, the attribute is still
		// written, as "".
		String email = new String();
		if(rs.next())
		{
			email = rs.getString(1);
		}
		rs.close();
		ps.close();
		Element element = createElement(rootNode, "userEmail");
		element.setAttribute("value", email);
	}
}
