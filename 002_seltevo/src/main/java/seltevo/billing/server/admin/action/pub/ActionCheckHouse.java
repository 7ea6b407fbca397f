/*
 * Renders the house-lookup page. It lists every street that has at least one house and always adds
 * an empty houses element. When both the street and house ids are positive, it checks whether that
 * exact street, house number and fraction exist, and sets connect to ok or no on a house element
 * that echoes the request.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionCheckHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // With -1 as the fallback, an absent street or house id leaves both at or below zero, so
        // the address check below is skipped and only the street list is shown.
        int street = getIntParameter("street", -1);
        int house = getIntParameter("house", -1);
        String frac = getParameter("frac");
        rootNode.setAttribute("xslt", "findhouse.xsl");

        Element streetList = createElement(rootNode, "street_list");

        // The inner join keeps out streets that have no houses. DISTINCT then collapses the many
        // joined house rows back to one item per street.
        String sql = "SELECT DISTINCT t1.id, t1.title FROM address_street AS t1 INNER JOIN address_house AS t2 ON t1.id=t2.streetid ORDER BY t1.title";
        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Element item = createElement(streetList, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
        }
        ps.close();

        createElement(rootNode, "houses");

        if (street > 0 && house > 0) {
            Element houseEl = createElement(rootNode, "house");

            StringBuffer query = new StringBuffer("SELECT * FROM address_house AS t1 ");
            query.append(" INNER JOIN address_street AS t2 ON t1.streetid=t2.id");
            query.append(" WHERE t1.house=");
            query.append(house);
            // A missing or empty fraction is normalised to the empty string. The frac=? comparison
            // then matches houses stored with an empty fraction, and the page echoes "" rather
            // than null.
            if (frac == null || frac.length() == 0) {
                frac = "";
            }
            query.append(" AND frac=?");
            query.append(" AND t1.streetid=");
            query.append(street);
            ps = con.prepareStatement(query.toString());
            ps.setString(1, frac);
            rs = ps.executeQuery();
            houseEl.setAttribute("street", String.valueOf(street));
            houseEl.setAttribute("house", String.valueOf(house));
            houseEl.setAttribute("frac", frac);
            if (rs.next()) {
                // адрес совпал, отметим на странице
                houseEl.setAttribute("connect", "ok");
            } else {
                houseEl.setAttribute("connect", "no");
            }
            ps.close();
        }
    }
}
