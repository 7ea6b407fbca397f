/*
 * Copies a service row. It reads mid and title of the service named by the id parameter, inserts a
 * new service row with the same values, and returns the new row's id in a service element.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionCopyService
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		// A missing id parameter gives -1, so the action returns with no output and no insert.
		if(id < 0)
			return;

		// These defaults are used when no row matches: the insert still runs, with an empty title
		// and mid "0".
		String title = "", mid = "0", query;
		ResultSet rs;

		query = "SELECT mid, title FROM service WHERE id=?";
		PreparedStatement statement = con.prepareStatement(query);
	
		statement.setInt(1, id);
		rs = statement.executeQuery();

		// If more than one row matched, the last row read would supply the values.
		while( rs.next() )
		{
			mid = rs.getString(1);
			title = rs.getString(2);
		}
		rs.close();
		statement.close();
		
		query = "INSERT INTO service ( title, mid ) VALUES ( ?, ? )";
		statement = con.prepareStatement(query);
				
		statement.setString(1, title);
		statement.setString(2, mid);

		statement.executeUpdate();
		statement.close();

		Element service = createElement(rootNode, "service");
		// The last insert id is read on the same connection right after the insert, with no other
		// insert in between.
		service.setAttribute("id", String.valueOf(ServerUtils.lastInsertId(con)));
	}
}
