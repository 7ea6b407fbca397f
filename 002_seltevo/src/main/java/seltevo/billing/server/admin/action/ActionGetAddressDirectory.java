/*
 * Answers directory requests for address elements chosen by mode: 5 lists cities, 7 streets with
 * their city, 6 areas with their city, and 8 quarters. Table names come from getTable, with
 * getTable(5) used as the city table in the joins of modes 7 and 6. Each branch writes item
 * elements under "directory" and returns; mode 5 also writes the cities as table rows. A null
 * table name ends the request with an empty directory, and a mode matching no branch adds nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Выдача списков элементов адреса: улиц, улусов и т.п.
 *
 */
public class ActionGetAddressDirectory extends ActionDirectoryBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element directory = createElement(rootNode, "directory");

        int mode = getIntParameter("mode", -1);
        int cityId = getIntParameter("city", -1);

        // The city table is looked up for every mode but is used only by the street and area
        // joins.
        String table = getTable(mode);
        String cityTable = getTable(5);
        if (table == null) {
            return;
        }

        //*** Получение городов
        if (mode == 5) {
            // Cities are ordered by pos then title; rows put pos in f1 and title in f2, while
            // items carry id and title only.
            String query = new StringBuilder("SELECT id, title, pos FROM ").append(table).append(" WHERE id!=0 ORDER BY pos, title").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            Element tableEl = createElement(rootNode, "table");
            Element dataEl = createElement(tableEl, "data");

            while (rs.next()) {
                Element row = createElement(dataEl, "row");
                row.setAttribute("f0", rs.getString(1));
                row.setAttribute("f2", rs.getString(2));
                row.setAttribute("f1", rs.getString(3));
                //добавляем как item
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }

            rs.close();
            ps.close();
            return;
        }

        //*** Получение улиц вместе с наименованием и идентификатором города
        if (mode == 7) {
            String query = new StringBuilder("SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM ").append(table).append(" AS a ")
                    .append("LEFT JOIN ").append(cityTable).append(" AS b ON a.cityid=b.id ").append("WHERE a.id!=0 ").toString();

            // cityId defaults to -1, so the city filter applies only to a positive id.
            if (cityId > 0) {
                query = new StringBuilder(query).append(" AND a.cityid=").append(cityId).toString();
            }

            query = new StringBuilder(query).append(" ORDER BY a.title").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("index", rs.getString(3));
                item.setAttribute("cityid", rs.getString(4));
                item.setAttribute("city_name", rs.getString(5));
            }

            rs.close();
            ps.close();

            return;
        }

        //*** Получение улусов/округов вместе с идентификатором и названием города
        if (mode == 6) {
            String query = new StringBuilder("SELECT a.id, a.title, a.cityid,b.title FROM ").append(table).append(" AS a ")
                    .append("LEFT JOIN ").append(cityTable).append(" AS b ON a.cityid=b.id WHERE a.id!=0 ").toString();

            if (cityId > 0) {
                query = new StringBuilder(query).append(" AND a.cityid=").append(cityId).toString();
            }

            query = new StringBuilder(query).append(" ORDER BY a.title").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("cityid", rs.getString(3));
                item.setAttribute("city_name", rs.getString(4));
            }

            rs.close();
            ps.close();

            return;
        }

        // получение участков
        if (mode == 8) {
            // Quarters come as a plain list unless the setup value is not blank and a
            // register_group table exists; then each quarter also carries its group id and title.
            final boolean ufanet = Utils.notBlankString(setup.get("ufanet", null));

            if (!ufanet || !ServerUtils.tableExists(con, "register_group")) {
                // This plain branch has no id!=0 condition, so an id 0 row is listed as well.
                String query = new StringBuilder("SELECT id, title, cityid FROM ").append(table).toString();

                if (cityId > 0) {
                    query = new StringBuilder(query).append(" WHERE cityid=").append(cityId).toString();
                }

                query = new StringBuilder(query).append(" ORDER BY title").toString();

                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt turns a null cityid into 0, so the attribute reads "0" rather than
                    // being absent.
                    item.setAttribute("cityid", String.valueOf(rs.getInt(3)));
                }

                rs.close();
                ps.close();

                return;
            }

            String query = new StringBuilder("SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid")
                    .append(", gr.title as group_title ")
                    .append("FROM ").append(table).append(" as quarter ")
                    .append("LEFT JOIN register_group as gr ON quarter.gid=gr.id ")
                    .append("WHERE quarter.id!=0 ").toString();

            if (cityId > 0) {
                query = new StringBuilder(query).append(" AND cityid=").append(cityId).toString();
            }

            query = new StringBuilder(query).append(" ORDER BY title").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                // gid and cityid likewise read as "0" when null; group_title comes from a LEFT
                // JOIN and is null when no group matches.
                item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                item.setAttribute("cityid", String.valueOf(rs.getInt(4)));
                item.setAttribute("group_title", rs.getString(5));
            }

            rs.close();
            ps.close();
        }
    }
}
