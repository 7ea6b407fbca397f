/*
 * Builds the XML for a service edit form: a list of selectable modules and, when an existing
 * service is requested, that service's fields. Without an id parameter it returns before adding
 * anything to rootNode.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionService extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		String query;
		PreparedStatement ps;
		ResultSet rs;

		String id = getParameter("id");
		if (id == null) {
			return;
		}

		Element baseServices = createElement(rootNode, "baseServices");
		// The option with value 0 is added first, so it heads the list ahead of the modules, which
		// are sorted by title.
		addListItem(baseServices, "service", "0", "выберите базовую услугу");

		query = "SELECT id, title FROM module order by title";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();

		while (rs.next()) {
			addListItem(baseServices, "service", rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();

		// For "new" only the module list is sent; otherwise each service row matching the id
		// becomes an item element.
		if (!"new".equals(id)) {
			query = "SELECT * FROM service where id=?";
			ps = con.prepareStatement(query);
			ps.setString(1, id);
			rs = ps.executeQuery();

			while (rs.next()) {
				Element service = createElement(rootNode, "item");

				service.setAttribute("id", rs.getString("id"));
				service.setAttribute("mid", rs.getString("mid"));
				service.setAttribute("name", rs.getString("title"));
			}
			rs.close();
			ps.close();
		}
	}
}
