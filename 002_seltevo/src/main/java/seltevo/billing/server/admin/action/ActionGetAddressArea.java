/*
 * Pages through address areas joined with their city title, optionally filtered by a title
 * substring and by city, and writes rows f0..f3. A count query with the same filters supplies the
 * total, which is stored on the page before paging attributes are written.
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
 * Получение списка элемента адреса.
 *
 */
public class ActionGetAddressArea extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // a.id!=0 keeps the id 0 area row out of the list and the count.
        String query = "SELECT a.id, a.title ,a.cityid,b.title FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

        String areaname = getParameter("areaname");
        int cityid = getIntParameter("cityid", -1);
        // byName controls both the LIKE clause and its binding, so the LIMIT placeholders sit at 2
        // and 3 when it is set and at 1 and 2 otherwise.
        boolean byName = (areaname != null) && !areaname.isEmpty();

        if (byName) {
            query = new StringBuilder(query).append(" AND a.title LIKE ? ").toString();
        }

        if (cityid > 0) {
            query = new StringBuilder(query).append(" AND a.cityid=").append(cityid).toString();
        }

        query = new StringBuilder(query).append(" ORDER BY a.title LIMIT ?,?").toString();

        PreparedStatement ps = con.prepareStatement(query);
        int index = 1;
        if (byName) {
            // Wrapped in % for a substring match; any % or _ inside areaname also acts as a LIKE
            // wildcard.
            ps.setString(index++, "%" + areaname + "%");
        }
        ps.setInt(index++, page.getPageFirstRecordNumber());
        ps.setInt(index++, page.getPageSize());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            Element row = createElement(data, "row");

            // f2 takes the city title from column 4 and f3 the city id from column 3, the reverse
            // of the select order.
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));
            row.setAttribute("f2", rs.getString(4));
            row.setAttribute("f3", rs.getString(3));
        }
        rs.close();
        ps.close();

        int records = 100;

        query = "SELECT count(a.id) FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

        if (byName) {
            query = new StringBuilder(query).append(" AND a.title LIKE ? ").toString();
        }

        if (cityid > 0) {
            query = new StringBuilder(query).append(" AND a.cityid=").append(cityid).toString();
        }

        ps = con.prepareStatement(query);
        if (byName) {
            ps.setString(1, "%" + areaname + "%");
        }

        rs = ps.executeQuery();

        while (rs.next()) {
            records = rs.getInt(1);
        }

        rs.close();
        ps.close();

        // Set before setPageAttribute so the paging attributes use this count.
        page.setRecordCount(records);

        setPageAttribute(table, page);
        table.setAttribute("allRecord", String.valueOf(records));
    }
}
