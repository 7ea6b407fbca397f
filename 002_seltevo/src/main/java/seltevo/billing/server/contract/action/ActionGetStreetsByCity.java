/*
 * Returns the streets of one city, or of every city when "city" is 0 or missing, as a streets list
 * sorted by title. A placeholder item with id 0 is put at the top.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetStreetsByCity extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int city = getIntParameter("city", 0);

        Element item = createElement(null, "item");
        item.setAttribute("id", "0");
        item.setAttribute("title", "-----------");

        Element streets = null;

        if (city == 0) {
            String query = "SELECT id, title FROM address_street ORDER BY title";

            streets = buildListItem(query, "streets");
        } else {
            String query = "SELECT id, title FROM address_street WHERE cityid=? ORDER BY title";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, city);

            streets = buildListItem(ps, "streets");
            ps.close();
        }

        // A null result from buildListItem means there is no list to extend, so the placeholder is
        // dropped. Otherwise the placeholder goes before the first street, or stands alone when
        // the list is empty.
        if (streets == null) {
            return;
        }

        if (streets.hasChildNodes()) {
            streets.insertBefore(item, streets.getFirstChild());
        } else {
            streets.appendChild(item);
        }
    }
}
