/*
 * Inserts a service when id is "new" and otherwise updates the service with that id, setting the
 * title, the module id and the isusing flag.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionUpdateService extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		String query;
		PreparedStatement ps;

		String id = getParameter("id");
		String title = getParameter("title");
		int mid = getIntParameter("mid", -1);
		boolean isusing = getBooleanParameter("isusing", false);

		// A missing id or title, or a missing or negative mid, fails with a message listing all
		// three values.
		if (id == null || title == null || mid < 0) {
			throw new BGException("id (" + id + ") == null || title (" + title + ") == null || mid (" + mid + ") < 0");
		}
		// Titles are trimmed; one that is empty after trimming, e.g. "  ", is saved as a fixed
		// placeholder text.
		title = title.trim().length() == 0 ? "не определенно" : title.trim();

		if ("new".equals(id)) {
			query = "INSERT INTO service SET title=?, mid=?, isusing=?";
			ps = con.prepareStatement(query);
			ps.setString(1, title);
			ps.setInt(2, mid);
			ps.setBoolean(3, isusing);
			ps.executeUpdate();
			ps.close();
		} else {
			query = "UPDATE service SET title=?, mid=?, isusing=? WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setString(1, title);
			ps.setInt(2, mid);
			ps.setBoolean(3, isusing);
			ps.setString(4, id);
			ps.executeUpdate();
			ps.close();
		}
	}
}
