/*
 * Reads the house with the given houseid, joined with its street, with its city through the
 * street, and with its area and quarter, and writes each matching row as a table row with fields
 * f0 to f13. Missing area or quarter titles are shown as "Не указан". The page bounds only limit
 * the rows read; no record count or page attributes are written.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

/**
 * Данное действие предназначено для получения из базы информации о доме.
 * В качестве аргумента принимается идентификатор дома.
 */
public class ActionGetHouseInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// A missing houseid is bound as 0.
		int houseid = getIntParameter("houseid", 0);

		Page page = getPage();

		final Element table = createElement(rootNode, "table");
		final Element data = createElement(table, "data");

		final StringBuffer query = new StringBuffer();
		query.append("SELECT house.id, city.title AS city, area.title AS area, quarter.title AS quarter, street.title AS street, ");
		query.append("house.house AS house, house.frac, house.amount, house.box_index, house.dt, house.comment, city.id, ");
		query.append("house.areaid, house.quarterid, house.streetid, house.pod_diapazon AS pod FROM address_house AS house ");
		query.append("LEFT JOIN address_street AS street ON house.streetid=street.id ");
		// The city is reached through the street's cityid, so a house without a matching street
		// gets a null city title and city id.
		query.append("LEFT JOIN address_city AS city ON street.cityid=city.id ");
		query.append("LEFT JOIN address_area AS area ON house.areaid=area.id ");
		query.append("LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id WHERE house.id=?");
		query.append(" ORDER BY city, area, quarter, street, house, frac LIMIT ?, ?");

		PreparedStatement ps = con.prepareStatement(query.toString());
		// The values are bound in order: house id, then page offset, then page size.
		ps.setInt(1, houseid);
		ps.setInt(2, page.getPageFirstRecordNumber());
		ps.setInt(3, page.getPageSize());

		ResultSet rs = ps.executeQuery();
		while(rs.next()){
			final Element row = createElement(data, "row");
			// JDBC resolves the plain label "id" to the first such column, which is house.id; f10
			// reads city.id by its qualified name.
			row.setAttribute("f0", rs.getString("id"));
			row.setAttribute("f1", rs.getString("box_index"));
			row.setAttribute("f2", rs.getString("city"));
			String temp = rs.getString("area");
			if(temp==null){
				temp="Не указан";
			}
			row.setAttribute("f3", temp);
			temp = rs.getString("quarter");
			if(temp == null){
				temp="Не указан";
			}
			row.setAttribute("f4", temp);
			row.setAttribute("f5", rs.getString("street"));
			int houseNumber = rs.getInt("house");
			// The house number and fraction are joined: house 12 with frac "А" gives "12А", and
			// house 0 gives only the fraction.
			row.setAttribute("f6", (houseNumber > 0 ? String.valueOf(houseNumber) : "")+rs.getString("frac"));
			row.setAttribute("f7", rs.getString("amount"));
			// formatDate is inherited and formats the house's dt column.
			row.setAttribute("f8", formatDate(rs.getDate("dt")));
			row.setAttribute("f9", rs.getString("comment"));
			row.setAttribute("f10", rs.getString("city.id"));
			row.setAttribute("f11", rs.getString("areaid"));
			row.setAttribute("f12", rs.getString("quarterid"));
			row.setAttribute("f13", rs.getString("streetid"));
		}
		rs.close();
		ps.close();
	}

}
