/*
 * Lists houses as list items labelled "street title, house" for selection, filtered by city,
 * quarter and street in SQL and then by a case-insensitive substring match on the composed house
 * text in Java. Each row's house number and frac are joined into one string, which is both matched
 * and written as the item's "house" attribute.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionFilterHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element list = createElement(rootNode, "list");

        int city = getIntParameter("city", 0);
        int quarter = getIntParameter("quarter", 0);
        int street = getIntParameter("street", 0);
        String houseFrac = getParameter("house_frac", "").toLowerCase();

        StringBuffer query = new StringBuffer();
        query.append("SELECT t1.*, t2.title FROM address_house AS t1");
        query.append(" LEFT JOIN address_street AS t2 ON t2.id=t1.streetid");
        // Requiring t1.streetid=t2.id drops houses without a matching street, so the LEFT JOIN
        // behaves like an inner join.
        query.append(" WHERE t1.streetid=t2.id");

        // Every branch appends the quarter and street conditions whenever their values are
        // positive; only the city filter depends on city, and the branches differ just in
        // condition order.
        if (city > 0) {
            query.append(" AND t2.cityid=").append(city);

            if (quarter > 0) {
                query.append(" AND t1.quarterid=").append(quarter);
            }

            if (street > 0) {
                query.append(" AND t1.streetid=").append(street);
            }
        } else {
            if (quarter > 0) {
                query.append(" AND t1.quarterid=").append(quarter);

                if (street > 0) {
                    query.append(" AND t1.streetid=").append(street);
                }
            } else {
                if (street > 0) {
                    query.append(" AND t1.streetid=").append(street);
                }
            }
        }

        query.append(" ORDER BY t1.streetid, t1.house");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ResultSet rs = ps.executeQuery();

        String house = null;
        String frac = null;
        String streetTitle = null;

        while (rs.next()) {
            house = rs.getString("t1.house");
            frac = rs.getString("t1.frac");
            streetTitle = rs.getString("t2.title");

            if (notEmptyString(frac)) {
                // A frac starting with a digit gets a slash: house "12" with frac "3" gives
                // "12/3", with frac "a" gives "12a".
                if (Character.isDigit(frac.charAt(0))) {
                    house = new StringBuilder(String.valueOf(house)).append("/").toString();
                }

                house = new StringBuilder(String.valueOf(house)).append(frac).toString();
            }

            // houseFrac was lowercased when read and house is lowercased here, so "12A" matches
            // filter "2a"; an empty filter keeps every row.
            if (houseFrac.isEmpty() || (house.toLowerCase().indexOf(houseFrac) > -1)) {
                addListItem(list, rs.getString("id"), new StringBuilder(String.valueOf(streetTitle)).append(", ").append(house).toString()).setAttribute("house", house);
            }
        }

        rs.close();
        ps.close();
    }
}
