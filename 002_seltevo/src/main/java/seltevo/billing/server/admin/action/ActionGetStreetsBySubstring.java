/*
 * Returns every street whose title contains the "streetSubstring" parameter, joined to its city
 * and sorted by street title and then city title. The result is a "streetList" of street elements,
 * each carrying the street id, street title and city title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/** 
 * Действие возвращает список улиц по подстроке в их названии
 *
 */
public class ActionGetStreetsBySubstring extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String substr = getParameter("streetSubstring", null);
		StringBuffer query = new StringBuffer();
		query.append("SELECT " + "street.id, street.title, city.title " + 
								"FROM address_street as street JOIN address_city as city " + 
								"ON street.cityid=city.id " + 
								"WHERE street.title LIKE ? ").
					 append("ORDER BY street.title, city.title ");
		PreparedStatement ps = con.prepareStatement(query.toString());
		// The substring is wrapped in % on both sides so LIKE matches it anywhere in the title; a
		// % or _ inside the parameter itself still acts as a wildcard.
		ps.setString(1, "%" + substr + "%");
		ResultSet rs = ps.executeQuery();
		// The list element is created before any row is read, so a search with no matches still
		// returns an empty streetList.
		Element streetList = createElement(rootNode, "streetList");
		while(rs.next())
		{
			Element streetEl = createElement(streetList, "street");
			streetEl.setAttribute("streetId", rs.getString("street.id"));
			streetEl.setAttribute("streetTitle", rs.getString("street.title"));
			streetEl.setAttribute("cityTitle", rs.getString("city.title"));
		}
		rs.close();
		ps.close();
	}
}
