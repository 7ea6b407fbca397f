/*
 * Builds a paged, filtered table of house addresses as XML rows under a "table" element. Request
 * parameters become SQL conditions: numeric ids are appended into the query text, and frac and the
 * page bounds are bound as placeholders. A second count query repeats the same filters so the page
 * gets the total record count. Each result row carries fifteen f0..f14 attributes, and
 * setPageAttribute runs only after setRecordCount, so the paging info uses the fresh total.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionFilterAddressHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        // cityid and streetid default to 0 and filter only when positive, while areaid, quarterid
        // and house default to -1 and filter when 0 or more, so an area or quarter id of 0 is a
        // real filter value.
        int cityid = getIntParameter("cityid", 0);
        int streetid = getIntParameter("streetid", 0);
        int areaid = getIntParameter("areaid", -1);
        int quarterid = getIntParameter("quarterid", -1);
        int house = getIntParameter("house", -1);
        String frac = getParameter("frac", "");

        Page page = getPage();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Next placeholder position; JDBC parameters start at 1, and the two frac placeholders,
        // when present, come before the two LIMIT ones, so LIMIT lands on 1,2 or on 3,4.
        int index = 1;

        StringBuffer query = new StringBuffer();
        query.append("SELECT house.id, city.title AS city, area.title AS area,");
        query.append(" quarter.title AS quarter, street.title AS street,");
        query.append(" house.house AS house, house.frac, house.amount,");
        query.append(" house.box_index, house.dt, house.comment, city.id,");
        query.append(" house.areaid, house.quarterid, house.streetid,");
        query.append(" house.pod_diapazon AS pod FROM address_house AS house");
        query.append(" LEFT JOIN address_street AS street ON house.streetid=street.id");
        query.append(" LEFT JOIN address_city AS city ON street.cityid=city.id");
        query.append(" LEFT JOIN address_area AS area ON house.areaid=area.id");
        query.append(" LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id");
        // "1=1" lets every optional filter begin with " AND" whichever filters are set.
        query.append(" WHERE 1=1");

        if (cityid > 0) {
            query.append(" AND street.cityid=").append(cityid);
        }

        if (streetid > 0) {
            query.append(" AND house.streetid=").append(streetid);
        }

        if (areaid > -1) {
            query.append(" AND house.areaid=").append(areaid);
        }

        if (quarterid > -1) {
            query.append(" AND house.quarterid=").append(quarterid);
        }

        if (house > -1) {
            query.append(" AND house.house=").append(house);
        }

        if (!"".equals(frac)) {
            // Two placeholders so that a frac given as "/12" also matches a stored "12"; the
            // binding below decides the second value.
            query.append(" AND ( house.frac=? OR house.frac=? )");
        }

        query.append(" ORDER BY city, area, quarter, street, house, frac");
        // MySQL form LIMIT offset, count, bound from the page's first record number and page size.
        query.append(" LIMIT ?, ?");

        PreparedStatement ps = con.prepareStatement(query.toString());

        if (!"".equals(frac)) {
            ps.setString(index++, frac);

            // Example: frac "/5" binds "/5" and "5"; frac "a" or "/5a" binds the same value twice,
            // so the OR reduces to a single equality.
            if (frac.matches("^/[0-9]+$")) {
                ps.setString(index++, frac.substring(1));
            } else {
                ps.setString(index++, frac);
            }
        }

        ps.setInt(index++, page.getPageFirstRecordNumber());
        ps.setInt(index++, page.getPageSize());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            Element row = createElement(data, "row");

            row.setAttribute("f0", rs.getString("id"));    // ид
            row.setAttribute("f1", rs.getString("box_index"));    // индекс
            row.setAttribute("f2", rs.getString("city"));    // город
            String temp = rs.getString("area");    // регион
            // Area and quarter come from LEFT JOINs, so a house without a matching row gets the
            // "not specified" text instead of null.
            if (temp == null) {
                temp = "Не указан";
            }
            row.setAttribute("f3", temp);

            temp = rs.getString("quarter");    // участок
            if (temp == null) {
                temp = "Не указан";
            }
            row.setAttribute("f4", temp);

            row.setAttribute("f5", rs.getString("street"));    // улица
            int s = rs.getInt("house");
            // A house number of 0 or less is left out so only frac shows: house 12 with frac "a"
            // gives "12a", house 0 with frac "/1" gives "/1".
            row.setAttribute("f6", new StringBuilder((s > 0 ? String.valueOf(s) : "")).append(rs.getString("frac")).toString());    // дом
            row.setAttribute("f7", rs.getString("amount"));    // ст-ть подкл.
            row.setAttribute("f8", formatDate(rs.getDate("dt")));    // дата изм.
            row.setAttribute("f9", rs.getString("comment"));    // комментарий
            // Read by the qualified name because the select list has two id columns, house.id and
            // city.id.
            row.setAttribute("f10", rs.getString("city.id"));    // город id
            row.setAttribute("f11", rs.getString("areaid"));    // регион id
            row.setAttribute("f12", rs.getString("quarterid"));    // участок id
            row.setAttribute("f13", rs.getString("streetid"));    // улица id
            row.setAttribute("f14", rs.getString("pod"));    // диапазон подключений
        }

        rs.close();
        ps.close();

        // Stays 0 if the count query yields no row.
        int records = 0;

        // The total for paging is counted with the same filters, frac included, bound the same
        // way as above.
        query = new StringBuffer();
        // Only the street table is joined because the city filter is the only condition on another
        // table; the rest filter the house table alias t1.
        query.append("SELECT count(*) FROM address_house AS t1");
        query.append(" LEFT JOIN address_street AS street ON t1.streetid=street.id WHERE 1=1");

        if (cityid > 0) {
            query.append(new StringBuilder(" AND street.cityid =").append(String.valueOf(cityid)).toString());
        }

        if (streetid > 0) {
            query.append(new StringBuilder(" AND t1.streetid =").append(String.valueOf(streetid)).toString());
        }

        if (areaid > -1) {
            query.append(new StringBuilder(" AND t1.areaid =").append(String.valueOf(areaid)).toString());
        }

        if (quarterid > -1) {
            query.append(new StringBuilder(" AND t1.quarterid =").append(String.valueOf(quarterid)).toString());
        }

        if (house > -1) {
            query.append(new StringBuilder(" AND t1.house =").append(String.valueOf(house)).toString());
        }

        if (!"".equals(frac)) {
            query.append(" AND ( t1.frac=? OR t1.frac=? )");
        }

        ps = con.prepareStatement(query.toString());

        if (!"".equals(frac)) {
            ps.setString(1, frac);
            // Same frac rule as in the first query, with fixed indexes 1 and 2 since this query
            // has no other placeholders.
            ps.setString(2, frac.matches("^/[0-9]+$") ? frac.substring(1) : frac);
        }

        rs = ps.executeQuery();

        while (rs.next()) {
            records = rs.getInt(1);
        }

        rs.close();
        ps.close();

        // Must be set before setPageAttribute, which reads the page to write the paging
        // attributes.
        page.setRecordCount(records);
        table.setAttribute("allRecord", String.valueOf(records));

        setPageAttribute(table, page);
    }
}
