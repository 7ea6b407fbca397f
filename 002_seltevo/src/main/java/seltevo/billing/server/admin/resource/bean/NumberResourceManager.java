/*
 * Stores number resources, each a number with a validity period (date1, date2) and a category, and
 * reports which numbers are free, busy, reserved or unused since a date by joining them with the
 * module's use table number_resource_use_<mid> and the contract table. Plain rows become
 * NumberResource objects through getResourceFromRs, and joined rows through
 * getResourceFromRsWithContract, which also builds a reserve note. The range queries share
 * addFilters, which widens a category to its whole subtree. syncResourceUse rebuilds the use table
 * from the module's phone item tables, so the use-based queries show its last run plus any other
 * writes.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.User;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

public class NumberResourceManager extends ResourceManager<NumberResource> {

    /**
     * mid is appended to per-module table names such as number_resource_use_<mid> and selects the
     * module setup read in syncResourceUse.
     */
    public NumberResourceManager(Connection con, int mid) {
        super(con, mid);
    }

    @Override
    protected String getTableName() {
        return "number_resource";
    }

    @Override
    protected NumberResource getResourceFromRs(ResultSet rs) {
        NumberResource result = new NumberResource();
        try {
            loadStandartResourceFromRs(rs, result);
            result.setNumber(rs.getString("number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps rows from the joined queries, which must supply title, comment, date_reserve,
     * ruse.comment and ruse.reserve_user_id. The plain label comment reads contract.comment,
     * because it comes before ruse.comment in every select list here and JDBC returns the first
     * column with a matching label.
     */
    protected NumberResource getResourceFromRsWithContract(ResultSet rs) {
        NumberResource result = new NumberResource();
        try {
            loadStandartResourceFromRs(rs, result);
            result.setNumber(rs.getString("number"));
            result.setContractTitle(rs.getString("title"));
            result.setContractComment(rs.getString("comment"));
            java.sql.Date dateReserve = rs.getDate("date_reserve");
            int userId = rs.getInt("ruse.reserve_user_id");
            // For a reserved use the contract comment becomes a note. Example: a reserve comment
            // "hold" set by a user titled X gives "[Резерв до D ] hold ( зарезервировал X)". With
            // no reserve comment, the contract comment follows the prefix instead.
            if (dateReserve != null) {
                String comment = rs.getString("ruse.comment");

                StringBuilder contractComment = new StringBuilder();
                contractComment.append("[Резерв до ").append(dateReserve).append(" ] ");

                if (Utils.isEmptyString(comment)) {
                    contractComment.append(result.getContractComment());
                } else {
                    contractComment.append(comment);
                    User user = UserMap.getUser(userId);
                    contractComment.append(" ( зарезервировал ").append(user.getTitle()).append(")");
                }
                result.setContractComment(contractComment.toString());
                result.setReserveComment(comment);
            }
            // This is set even when null, so an unreserved row carries no reserve date.
            result.setDateReserve(dateReserve);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void updateResource(NumberResource res) {
        try {
            String query = null;
            PreparedStatement ps = null;
            // An id of zero or less marks a new row, which is inserted with generated keys.
            // Otherwise the row with that id is updated, and its id is bound as the fifth
            // parameter.
            if (res.getId() <= 0) {
                query = "INSERT INTO " + tableName + " (date1, date2, category_id, number) VALUES (?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE " + tableName + " SET date1=?, date2=?, category_id=?, number=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(5, res.getId());
            }
            ps.setDate(1, TimeUtils.convertDateToSqlDate(res.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(res.getDateTo()));
            ps.setInt(3, res.getCategoryId());
            ps.setString(4, res.getNumber());
            ps.executeUpdate();
            // The generated id is written back into res, so a second call with the same object
            // updates that row instead of inserting another.
            if (res.getId() <= 0) {
                res.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Write failures are rethrown unchecked so that callers see them, unlike the read
            // methods.
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches the number exactly. Several rows can share a number, as getNumberResourceMap groups
     * them into lists.
     */
    public List<NumberResource> getResourceList(String number) {
        List<NumberResource> result = new ArrayList<>();
        try {
            String query = "SELECT * FROM " + tableName + " WHERE number=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, number);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRs(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ids is a comma-separated string. Example: "3, 7" builds "id IN (?,?)" bound to 3 and 7. A
     * blank or non-numeric entry throws NumberFormatException, which is caught here, so the method
     * returns an empty list.
     */
    public List<NumberResource> getResourceListByIds(String ids) {
        List<NumberResource> result = new ArrayList<>();
        try {
            List<Integer> idList = parseIds(ids);
            String query = "SELECT * FROM " + tableName + " WHERE id IN (" + placeholders(idList.size()) + ")";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int index = 1;
                for (Integer id : idList) {
                    ps.setInt(index++, id);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRs(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives every listed resource the same period. The two dates take parameters 1 and 2, so the
     * ids start at 3. Example: "5,9" binds 5 at 3 and 9 at 4. A parse error is rethrown.
     */
    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) {
        try {
            List<Integer> idList = parseIds(ids);
            String query = "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN(" + placeholders(idList.size()) + ")";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
                int index = 3;
                for (Integer id : idList) {
                    ps.setInt(index++, id);
                }
                ps.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every resource and groups them by number. Each number maps to all of its rows in the
     * order the database returns them.
     */
    public Map<String, List<NumberResource>> getNumberResourceMap() {
        Map<String, List<NumberResource>> result = new HashMap<>();
        try {
            String query = "SELECT * FROM " + tableName;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    NumberResource res = getResourceFromRs(rs);
                    String number = res.getNumber();
                    List<NumberResource> resourceList = result.get(number);
                    if (resourceList == null) {
                        resourceList = new ArrayList<>(3);
                        result.put(number, resourceList);
                    }
                    resourceList.add(res);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ends each resource whose number is listed by setting date2. Entries may be bare or
     * single-quoted, and parseNumbers unquotes them. Errors are printed and not rethrown.
     */
    public void closeResources(String numbers, Calendar date) {
        try {
            List<String> numberList = parseNumbers(numbers);
            String query = "UPDATE " + tableName + " SET date2=? WHERE number IN (" + placeholders(numberList.size()) + ")";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            int index = 2;
            for (String number : numberList) {
                ps.setString(index++, number);
            }
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the use, if any, that is active on the database's current date or reserved until today
     * or later, then joins that use's contract. WHERE 1>0 lets addFilters always append clauses
     * starting with AND. The resource's own period is not filtered here.
     */
    public List<NumberResource> getResourceList(int categoryId, String fromNumber, String toNumber) {
        List<NumberResource> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT res.*, contract.title,contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id FROM ");
            query.append(tableName);
            query.append(" AS res LEFT JOIN number_resource_use_").append(mid).append(" AS ruse ON res.id=ruse.resource_id ");
            query.append(" AND ruse.date1<= CURDATE() AND (ruse.date2 is null or ruse.date2>=CURDATE() or ruse.date_reserve>=CURDATE()) ");
            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            query.append(" WHERE 1>0 ");
            addFilters(categoryId, fromNumber, toNumber, query);
            query.append(" ORDER BY number");
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRsWithContract(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Free numbers at date: those with no matching use, plus reserved ones when reserved is true.
     */
    public List<NumberResource> getFreeNumberList(int categoryId, Calendar date,
            String numberFrom, String numberTo,
            boolean reserved) {
        return getNumberList(categoryId, date, numberFrom, numberTo, true, reserved);
    }

    /**
     * Busy numbers at date: those with a matching use, leaving out reserved ones when reserved is
     * true.
     */
    public List<NumberResource> getBusyNumberList(int categoryId, Calendar date,
            String numberFrom, String numberTo,
            boolean reserved) {
        return getNumberList(categoryId, date, numberFrom, numberTo, false, reserved);
    }

    /**
     * The first three placeholders are in the join condition: a use matches if it covers date or
     * is reserved until date or later. The last two placeholders keep only resources valid at
     * date. A resource with several matching uses yields several rows.
     */
    private List<NumberResource> getNumberList(int categoryId, Calendar date,
            String numberFrom, String numberTo,
            boolean free, boolean reserved) {
        List<NumberResource> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_").append(mid).append(" AS ruse ON ruse.resource_id=res.id ");
            query.append(" AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);
            // HAVING runs after the LEFT JOIN, so a null ruse.resource_id means no use matched.
            // With free and reserved both true, a number whose matching use holds a reserve date
            // also counts as free. With free false and reserved true, reserved uses are dropped
            // from the busy list.
            if (free) {
                query.append(" HAVING ruse.resource_id IS NULL ");
                if (reserved) {
                    query.append(" OR  ruse.date_reserve IS NOT NULL ");
                }
            } else {
                query.append(" HAVING ruse.resource_id IS NOT NULL ");
                if (reserved) {
                    query.append(" AND  ruse.date_reserve IS NULL ");
                }
            }
            query.append(" ORDER BY number");
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                // addFilters writes literals, not placeholders, so exactly five parameters remain,
                // and each takes the same date in order.
                java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
                int index = 1;
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRsWithContract(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unions two sets. The first holds resources whose uses all have an end date and whose latest
     * end (ldate) is on or before ldate. The second holds resources with no use at all. Both are
     * limited to resources valid at date and to the same filters, and ORDER BY sorts the whole
     * union. The ldate column is selected, but getResourceFromRs does not read it.
     */
    public List<NumberResource> getLastUseNumberList(int categoryId, Calendar date,
            String numberFrom, String numberTo,
            Calendar ldate) {
        List<NumberResource> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, outruse.ldate FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" RIGHT JOIN ");
            query.append("( select resource_id, max(date2) as ldate from number_resource_use_").append(mid).append(" as ruse ");
            query.append(" where not exists (select * from number_resource_use_").append(mid).append(" as inruse where date2 is null and ruse.resource_id=inruse.resource_id) ");
            query.append(" group by resource_id ");
            query.append(" having ldate <= ?)");
            query.append(" AS outruse ON res.id = outruse.resource_id ");

            query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)    AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);

            query.append(" UNION ALL ");

            query.append("SELECT res.*, null as ldate FROM  ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" WHERE NOT EXISTS ");
            query.append(" (select * from number_resource_use_").append(mid).append(" as inruse where res.id=inruse.resource_id) ");

            query.append(" AND (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);

            query.append(" ORDER BY number");
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
                // Parameter 1 is the subquery's HAVING bound. Parameters 2–3 belong to the first
                // branch's WHERE and 4–5 to the second branch's WHERE.
                ps.setDate(1, TimeUtils.convertCalendarToSqlDate(ldate));
                ps.setDate(2, sqlDate);
                ps.setDate(3, sqlDate);

                ps.setDate(4, sqlDate);
                ps.setDate(5, sqlDate);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRs(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Has the same join and dates as getNumberList, but keeps only rows whose matching use has a
     * reserve date.
     */
    public List<NumberResource> getReservedNumberList(int categoryId, Calendar date, String numberFrom, String numberTo) {
        List<NumberResource> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id, contract.title, contract.comment, ruse.date_reserve, ruse.comment, ruse.reserve_user_id  FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_").append(mid).append(" AS ruse ON ruse.resource_id=res.id ");
            query.append(" AND  (ruse.date1 IS NULL OR ruse.date1<=?) AND  ((ruse.date2 IS NULL OR ruse.date2>=?) OR ruse.date_reserve>=?)");
            query.append(" LEFT JOIN contract ON contract.id=ruse.cid ");
            query.append(" WHERE (res.date1 IS NULL OR res.date1<=?)  AND (res.date2 IS NULL OR res.date2>=?)");
            addFilters(categoryId, numberFrom, numberTo, query);
            query.append(" HAVING ruse.resource_id IS NOT NULL AND ruse.date_reserve IS NOT NULL ");
            query.append(" ORDER BY number");
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
                int index = 1;
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ps.setDate(index++, sqlDate);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getResourceFromRsWithContract(rs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A positive categoryId adds that category and all of its descendants, and the clause is added
     * only if the joined id list is not blank. The number bounds are inclusive quoted literals,
     * escaped with escapeLiteral, and become placeholders nowhere, so callers' parameter indexes
     * stay fixed.
     */
    private void addFilters(int categoryId, String numberFrom, String numberTo, StringBuilder query) {
        if (categoryId > 0) {
            String list = Utils.toString(getSubCategories(categoryId));
            if (!Utils.isBlankString(list)) {
                query.append(" AND category_id IN (").append(list).append(")");
            }
        }
        if (Utils.notBlankString(numberFrom)) {
            query.append(" AND number>='");
            query.append(escapeLiteral(numberFrom));
            query.append("'");
        }
        if (Utils.notBlankString(numberTo)) {
            query.append(" AND number<='");
            query.append(escapeLiteral(numberTo));
            query.append("'");
        }
    }

    // Escapes a value placed inside a quoted SQL string literal
    private static String escapeLiteral(String value) {
        // Example: a\b'c becomes a\\b''c. Both the backslash and the quote are doubled.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Splits on commas and trims each entry. An empty or non-integer entry throws
     * NumberFormatException, so callers get an exception rather than a skipped id.
     */
    private static List<Integer> parseIds(String ids) {
        List<Integer> result = new ArrayList<>();
        for (String id : ids.split(",")) {
            result.add(Integer.parseInt(id.trim()));
        }
        return result;
    }

    /**
     * Example: "'A''B', 42" gives A'B and 42. Only entries of two or more characters that are
     * wrapped in quotes are unquoted. A comma inside quotes still splits the entry.
     */
    private static List<String> parseNumbers(String numbers) {
        List<String> result = new ArrayList<>();
        for (String number : numbers.split(",")) {
            String value = number.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Example: a count of 3 gives "?,?,?", and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append("?");
        }
        return result.toString();
    }

    @Override
    public void syncResourceUse() throws BGException {
        try (Statement st = con.createStatement()) {
            // The use table is emptied first, so it ends up holding only rows derived from the
            // phone tables. The insert copies just the resource id, period and contract, so
            // comments and reserving users stored earlier are not recreated.
            st.executeUpdate("DELETE FROM number_resource_use_" + mid);

            st.executeUpdate("INSERT INTO number_resource_use_" + mid + " (resource_id,date1,date2,cid)"
                    + " SELECT r.id, ci.date1, ci.date2, ci.cid from number_resource_" + mid + " as r"
                    + " JOIN phone_item_number_" + mid + " n on r.number=n.number"
                    + " JOIN phone_client_item_" + mid + " ci on ci.id=n.item_id");

            // Runs only when phone.resource.reserve is set for the module. For each resource with
            // no open use (no null date2) whose latest end plus N months is today or later, it
            // stores that date as date_reserve. N is phone.resource.reserve.month.count and
            // defaults to 1. Example: with N = 1 and a latest end E, the use ending on E is
            // reserved until E plus one month. Uses ending earlier are not changed.
            if (Setup.getSetup().getModuleSetup(mid).getBoolean("phone.resource.reserve", false)) {
                int reserveMothCount = Setup.getSetup().getModuleSetup(mid).getInt("phone.resource.reserve.month.count", 1);

                st.executeUpdate("UPDATE number_resource_use_" + mid + " nru "
                        + "	INNER JOIN ( "
                        + "		SELECT resource_id,max(date2) + interval " + reserveMothCount + " month date_reserve FROM number_resource_use_" + mid
                        + "		WHERE resource_id NOT IN (	SELECT resource_id FROM number_resource_use_" + mid + " WHERE date2 IS NULL) "
                        + "		GROUP BY resource_id HAVING date_reserve>=current_date) mstr "
                        + "	ON nru.resource_id=mstr.resource_id "
                        + "	SET nru.date_reserve=mstr.date_reserve WHERE nru.date2=mstr.date_reserve - interval " + reserveMothCount + " month");
            }

        } catch (SQLException e) {
            // Statements that already ran stay applied unless the connection is inside a
            // transaction.
            throw new BGException(e);
        }
    }

    private List<Integer> getSubCategories(int categoryId) {
        List<Integer> res = new ArrayList<>();
        // The category tree is loaded through NumberResourceCategoryManager on every call.
        List<NumberResourceCategory> topLevelList = new NumberResourceCategoryManager(con, mid).getCategoryTree();
        getSub(res, topLevelList, categoryId, false);
        return res;
    }

    /**
     * add carries a match down to the children of the matching category. It is reset to the
     * inherited value after each entry, so a match does not carry over to the following siblings.
     */
    private void getSub(List<Integer> res, List<NumberResourceCategory> topLevelList, int categoryId, boolean add) {
        boolean inherited = add;
        for (NumberResourceCategory category : topLevelList) {
            // Example: a tree A{B, C}, D with target A yields A, B and C. D is not added, because
            // add returns to the inherited false after A.
            if (category.getId() == categoryId) {
                add = true;
            }
            if (add) {
                res.add(category.getId());
            }
            if (category.getSubCategories() != null) {
                getSub(res, category.getSubCategories(), categoryId, add);
            }
            add = inherited;
        }
    }

    /**
     * Lists the number once for each of its uses that passes the date tests, joined by "; ", or an
     * empty string if none pass. number=? is part of the join condition, so rows with other
     * numbers get no use and are dropped by HAVING.
     */
    public String checkResource(String number, java.sql.Date dateFrom, java.sql.Date dateTo) {
        StringBuilder result = new StringBuilder();
        try {
            StringBuilder query = new StringBuilder(200);
            query.append("SELECT res.*, ruse.resource_id FROM ");
            query.append(tableName);
            query.append(" AS res ");
            query.append(" LEFT JOIN ");
            query.append("number_resource_use_").append(mid).append(" AS ruse ON ruse.resource_id=res.id  ");
            query.append(" AND (? IS NULL OR  ?>=ruse.date2) ");
            query.append(" AND (? IS NULL OR ?<=ruse.date_reserve)");
            query.append(" AND number=?");
            query.append(" HAVING ruse.resource_id IS NOT NULL ");
            query.append(" ORDER BY number");
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                java.sql.Date date1 = TimeUtils.convertDateToSqlDate(dateFrom);
                java.sql.Date date2 = TimeUtils.convertDateToSqlDate(dateTo);
                int index = 1;
                // dateTo fills the first pair, so a use passes only if it ends on or before
                // dateTo. dateFrom fills the second pair, so the use must also be reserved until
                // dateFrom or later. A null bound skips its test.
                ps.setDate(index++, date2);
                ps.setDate(index++, date2);
                ps.setDate(index++, date1);
                ps.setDate(index++, date1);
                ps.setString(index++, number);

                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    if (result.length() != 0) {
                        result.append("; ");
                    }
                    result.append(rs.getString("number"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
