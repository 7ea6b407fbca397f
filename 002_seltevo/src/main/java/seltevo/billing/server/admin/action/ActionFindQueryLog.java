/*
 * Reads the query log for one month, chosen from date1 or from the current month when date1 is
 * absent, and writes paged rows. Conditions on user, contract ids, action ids and the date range
 * are built by buildWhereString, whose two date placeholders are bound before the LIMIT pair.
 * While rows are read, positive contract ids are gathered into a comma list and a map from id to
 * row elements. A second query then swaps each collected row's contract id in f4 for the contract
 * title. The total for paging comes from SQL_CALC_FOUND_ROWS via page.processFoundRows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionFindQueryLog extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int userId = getIntParameter("userId", -1);
        Date date1 = getDateParameter("date1", null);
        Date date2 = getDateParameter("date2", null);

        // Defaults to now; only date1 picks the log table, so rows are read from date1's month
        // table even if date2 falls in a later month.
        Calendar cal1 = new GregorianCalendar();

        if (date1 != null) {
            cal1.setTime(date1);
        }

        int mm = cal1.get(Calendar.MONTH) + 1;
        int yy = cal1.get(Calendar.YEAR);
        String actionList = getParameter("actionList", null);
        String cidList = getParameter("contractList", null);

        Page page = getPage();

        StringBuffer buf = new StringBuffer();
        Map<String, List<Element>> contractElement = new HashMap<>();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Month is zero-padded to two digits: month 3 gives suffix "03", month 11 gives "11",
        // after the four-digit year.
        String tableName = new StringBuilder("query_log_").append(yy).append((mm < 10 ? "0" : "")).append(mm).toString();
        StringBuffer query = new StringBuffer();
        query.append("SELECT SQL_CALC_FOUND_ROWS t2.name, t1.ip, t1.dt, t1.query, t1.cid,");
        query.append(" concat( t1.module, ' + ', t1.action ) FROM");
        query.append(" ").append(tableName).append(" AS t1, user AS t2");

        // With an action filter, user_module_action is joined to map each module/action pair to
        // the id that t3.id IN filters on.
        if ((actionList != null) && (actionList.length() > 0)) {
            query.append(", user_module_action AS t3 WHERE t1.action=t3.action AND t1.module=t3.module AND");
        } else {
            query.append(" WHERE");
        }

        query.append(" t1.user=t2.id");
        buildWhereString(userId, actionList, cidList, query);

        query.append(" ORDER BY t1.dt LIMIT ?, ?");

        PreparedStatement ps = con.prepareStatement(query.toString());
        // Fixed indexes hold because buildWhereString always appends the two date placeholders
        // last, before the LIMIT pair added next.
        ps.setDate(1, convertDateToSQL(date1));
        ps.setDate(2, convertDateToSQL(date2));
        ps.setInt(3, page.getPageFirstRecordNumber());
        ps.setInt(4, page.getPageSize());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            String cid = rs.getString(5);
            String queryStr = rs.getString(4);

            StringBuffer buf1 = new StringBuffer();

            if (queryStr != null) {
                // Multi-line query text is flattened with "; "; StringTokenizer skips empty
                // tokens, so "a\n\nb" becomes "a; b".
                StringTokenizer st = new StringTokenizer(queryStr, "\n");

                while (st.hasMoreTokens()) {
                    buf1.append(st.nextToken());

                    if (st.hasMoreTokens()) {
                        buf1.append("; ");
                    }
                }
            }

            Element element = createElement(data, "row");
            element.setAttribute("f0", buf1.toString());    // запрос
            element.setAttribute("f1", rs.getString(3));    // время
            element.setAttribute("f2", rs.getString(1));    // пользователь
            element.setAttribute("f3", rs.getString(2));    // ip
            element.setAttribute("f4", cid);    // ид договора
            element.setAttribute("f5", rs.getString(6));    // action

            // Only positive contract ids are gathered; the map keeps every row element per id, so
            // a repeated id in buf still updates all of its rows.
            if (rs.getInt(5) > 0) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }

                buf.append(cid);

                List<Element> list = contractElement.get(cid);

                if (list == null) {
                    list = new ArrayList<>();
                    contractElement.put(cid, list);
                }

                list.add(element);
            }
        }

        rs.close();

        // Read right after the SQL_CALC_FOUND_ROWS select and before the contract lookup runs on
        // the same connection.
        page.processFoundRows(con);
        ps.close();

        setPageAttribute(table, page);

        table.setAttribute("allRecord", String.valueOf(page.getRecordCount()));

        if (buf.length() > 0) {
            query = new StringBuffer();
            query.append("SELECT id, title FROM contract WHERE id IN ( ").append(buf.toString()).append(" )");

            ps = con.prepareStatement(query.toString());
            rs = ps.executeQuery();

            while (rs.next()) {
                String contractTitle = rs.getString(2);
                List<Element> list = contractElement.get(rs.getString(1));

                // Keys are the string form of the id from both queries, so each title overwrites
                // the id previously stored in f4.
                for (Element element : list) {
                    element.setAttribute("f4", contractTitle);
                }
            }

            rs.close();
            ps.close();
        }
    }

    /**
     * Appends user, contract, action and date conditions; the date range is always last so its
     * placeholders stay at positions 1 and 2.
     */
    private void buildWhereString(int userId, String actionList, String cidList, StringBuffer query) {
        if (userId > -1) {
            query.append(" AND t1.user=").append(userId);
        }

        // id lists are put into the query as is, so only digits and commas are kept
        if ((cidList != null) && (cidList.length() > 0)) {
            // Example: "12, 3x" becomes "12,3", since spaces are stripped as well.
            query.append(" AND t1.cid IN ( ").append(cidList.replaceAll("[^0-9,]", "")).append(" )");
        }

        if ((actionList != null) && (actionList.length() > 0)) {
            query.append(" AND t3.id IN ( ").append(actionList.replaceAll("[^0-9,]", "")).append(" )");
        }

        // Adding one day makes date2 inclusive: rows up to, but not including, the start of the
        // following day.
        query.append(" AND t1.dt>=? AND t1.dt<DATE_ADD( ?, INTERVAL 1 DAY )");
    }
}
