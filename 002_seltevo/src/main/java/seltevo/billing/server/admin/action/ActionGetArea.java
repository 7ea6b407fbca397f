/*
 * Looks up one house by street id, house number and fractional part, and writes its area, quarter,
 * box index, id and pod_diapazon as attributes of an "address" element. The house number and
 * fraction come either from a combined houseAndFrac string or from separate house and frac
 * parameters, and the separate parameters take precedence. The canCreate attribute from setup is
 * set whether or not a house is found.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

//Система контрактов, получение области, квартала и номера коробки дома
public class ActionGetArea extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		Element address = createElement(rootNode, "address");
		int streetid = getIntParameter("streetid", -1);

		// These stay -1 and null when houseAndFrac is absent, so without a house parameter the
		// lookup below is skipped.
		int houseNumber = -1;
		String houseFrac = null;

		String houseAndFrac = getParameter("houseAndFrac", null);
		if(houseAndFrac != null){
			final StringBuilder digits = new StringBuilder();
			// Leading digits are split from the rest: "12А" gives digits "12" and houseFrac "А",
			// while "12" gives houseFrac null.
			for(int i=0; i<houseAndFrac.length(); i++)
			{
				final char ch = houseAndFrac.charAt(i);
				if(!Character.isDigit(ch))
				{
					houseFrac = houseAndFrac.substring(i);
					break;
				}
				digits.append(ch);
			}

			houseNumber = Utils.parseInt(digits.toString(), 0);
		}
		// The parsed values are only defaults, and explicit house and frac parameters override
		// them.
		int house = getIntParameter("house", houseNumber);
		String frac = getParameter("frac", houseFrac);

		
		if (streetid!=-1 && house!=-1) {
			final StringBuilder query = new StringBuilder();
			query.append("SELECT t1.id, t3.title AS area, t2.title AS quarter, t1.box_index, t1.pod_diapazon AS pod_diapazon ");
			query.append("FROM address_house AS t1 ");
			query.append("LEFT JOIN address_quarter AS t2 ON t1.quarterid=t2.id ");
			query.append("LEFT JOIN address_area AS t3 ON t1.areaid=t3.id ");
			query.append("WHERE t1.streetid=? AND t1.house=? ");
			// A null frac matches only houses whose frac is NULL or empty, so house 12 does not
			// match a stored "12А".
			if(frac != null)
			{
				query.append(" AND t1.frac=?");
			}
			else
			{
				query.append(" AND ( t1.frac is null OR t1.frac='' )");
			}
			final PreparedStatement psHouse = con.prepareStatement(query.toString());
			psHouse.setInt(1, streetid);
			psHouse.setInt(2, house);
			// Parameter 3 exists only when the frac clause was appended.
			if(frac != null)
			{
				psHouse.setString(3, frac);
			}

			final ResultSet rsHouse = psHouse.executeQuery();
			// Only the first matching house is used.
			if(rsHouse.next()){
				// Если нулевое, то для отображения подставляется "не указано"
				String temp = rsHouse.getString("area");
				// areaValue keeps the raw value, which may be null, while area gets the display
				// text.
				address.setAttribute("areaValue", temp);
				if (temp == null) temp = "Не указано";
				address.setAttribute("area", temp);
			
				temp = rsHouse.getString("quarter");
				address.setAttribute("quarterValue", temp);
				if (temp == null) temp = "Не указано";
				address.setAttribute("quarter", temp);
			
				address.setAttribute("box_index", rsHouse.getString("box_index"));
				address.setAttribute("hid", rsHouse.getString("id"));
				address.setAttribute("pod_diapazon", rsHouse.getString("pod_diapazon"));
			}
			rsHouse.close();
			psHouse.close();
		}
		// This attribute is set even when no street or house was given.
		address.setAttribute("canCreate", setup.get("address.create", null));
	}
}
