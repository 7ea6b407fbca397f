/*
 * Builds an "address" element for one address parameter of a contract, then adds the address
 * reference lists through buildAddressesLists. The contract and parameter ids come from request
 * parameters and shadow the inherited contract id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionAddressInfo extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		int cid = getIntParameter("cid", -1);
		int pid = getIntParameter("pid", -1);

		Element address = createElement(rootNode, "address");
		// If either id is missing, the address element stays empty. It still gets its "create"
		// child and the lists below.
		if (-1 < cid && -1 < pid) {
			StringBuffer query = new StringBuffer();

			query.append("SELECT param.hid, street.cityid AS cityid, city.title AS city, area.title AS area, quarter.title AS quarter, ");
			query.append("house.streetid AS streetid, street.title AS street, house.frac, house.box_index, ");
			query.append("house.house, param.pod, param.floor, param.flat, param.room, param.comment ");
			query.append("FROM contract_parameter_type_2 AS param ");
			query.append("LEFT JOIN address_house AS house ON param.hid=house.id ");
			query.append("LEFT JOIN address_street AS street ON house.streetid=street.id ");
			query.append("LEFT JOIN address_city AS city ON street.cityid=city.id ");
			query.append("LEFT JOIN address_area AS area ON house.areaid=area.id ");
			query.append("LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id ");
			query.append("WHERE param.cid=? AND param.pid=?");

			PreparedStatement ps = con.prepareStatement(query.toString());
			try {
				ps.setInt(1, cid);
				ps.setInt(2, pid);
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is read. Because of the left joins, a parameter
				// whose house is absent still yields a row with null names.
				if (rs.next()) {
					address.setAttribute("hid", rs.getString("hid"));
					address.setAttribute("index", rs.getString("box_index"));
					address.setAttribute("cityid", rs.getString("cityid"));
					address.setAttribute("city", rs.getString("city"));
					String temp = rs.getString("area");
					// areaValue keeps the raw joined title, and area gets a display fallback. The
					// same pattern is used for quarter below.
					address.setAttribute("areaValue", temp);
					if (temp == null) {
						temp = "Не указано";
					}
					address.setAttribute("area", temp);
					address.setAttribute("streetid", rs.getString("streetid"));
					temp = rs.getString("quarter");
					address.setAttribute("quarterValue", temp);
					if (temp == null) {
						temp = "Не указано";
					}
					address.setAttribute("quarter", temp);
					address.setAttribute("street", rs.getString("street"));
					address.setAttribute("comment", rs.getString("comment"));
					temp = rs.getString("frac");
					// A house number of 0 counts as no number, so only the fraction remains. For
					// example, house 12 with frac "a" gives "12a", and house 0 with frac "a" gives
					// "a".
					address.setAttribute("house", new StringBuilder(rs.getInt("house") == 0 ? "" : rs.getString("house")).append(temp == null ? "" : temp).toString());
					address.setAttribute("flat", rs.getString("flat"));
					address.setAttribute("room", rs.getString("room"));

					// Entrance and floor values of 0 are shown as empty strings instead of "0".
					address.setAttribute("pod", rs.getInt("pod") == 0 ? "" : rs.getString("pod"));
					address.setAttribute("floor", rs.getInt("floor") == 0 ? "" : rs.getString("floor"));
				}
			} finally {
				ps.close();
			}
		}

		Element canCreate = createElement(address, "create");
		// The "create" flag comes from the setup key address.create and defaults to "no" when that
		// key is unset.
		canCreate.setAttribute("value", setup.get("address.create", "no"));

		buildAddressesLists();
	}
}
