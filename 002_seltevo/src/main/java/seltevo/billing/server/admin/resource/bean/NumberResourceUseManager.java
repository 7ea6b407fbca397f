/*
 * Handles use records, which are periods that tie a number resource to a contract, with an
 * optional reserve date, comment and reserving user. The class reads uses into a map keyed by
 * number and tests whether a resource's uses stay inside a period. It also inserts a list of uses
 * for one resource and ends a contract's open uses while setting a reserve date a configured
 * number of months later.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class NumberResourceUseManager extends ResourceUseManager<NumberResourceUse> {

    public NumberResourceUseManager(Connection con, int mid) {
        super(con, mid);
    }

    @Override
    protected String getTableName() {
        return "number_resource_use";
    }

    @Override
    protected NumberResourceUse getResourceUseFromRs(ResultSet rs) {
        NumberResourceUse result = new NumberResourceUse();
        try {
            loadStandartResourceUseFromRs(result, rs);
            result.setDateReserve(rs.getDate("ruse.date_reserve"));
            result.setComment(rs.getString("ruse.comment"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Only the dates are filled, not the contract or ids. The LEFT JOIN keeps uses with no
     * matching resource row, and those are grouped under a null number key.
     */
    public Map<String, List<NumberResourceUse>> getResourceUseMap() {
        Map<String, List<NumberResourceUse>> result = new HashMap<>();
        PreparedStatement ps = null;
        try {
            String query = "SELECT resource.number, ruse.date1, ruse.date2, ruse.date_reserve FROM " + tableName + " AS ruse LEFT JOIN number_resource_" + mid + " AS resource ON ruse.resource_id=resource.id";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String number = rs.getString(1);
                NumberResourceUse use = new NumberResourceUse();
                use.setDateFrom(rs.getDate("date1"));
                use.setDateTo(rs.getDate("date2"));
                use.setDateReserve(rs.getDate("date_reserve"));

                List<NumberResourceUse> useList = result.get(number);
                if (useList == null) {
                    useList = new ArrayList<>();
                    result.put(number, useList);
                }
                useList.add(use);
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the statement when the query fails before the close in the try block.
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    /**
     * True if the resource has a use that starts before the range or ends after it (or never). A
     * null bound counts as open. Example: range 1–31 and a use from 10 to 20 gives false. Errors
     * give false.
     */
    public boolean checkResourceOutRange(int resourceId, Calendar date1, Calendar date2) {
        boolean result = false;
        PreparedStatement ps = null;
        try {
            Date sqlDate1 = TimeUtils.convertCalendarToSqlDate(date1);
            Date sqlDate2 = TimeUtils.convertCalendarToSqlDate(date2);
            // Each bound is used twice, once for the IS NOT NULL test and once for the comparison,
            // so each one is bound to two placeholders. Example: a range of 1–31 and a use from 10
            // with no end gives true, because of date2 IS NULL.
            String query = "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id=? AND "
                    + "((? IS NOT NULL AND date1<?) OR"
                    + "(? IS NOT NULL AND (date2 IS NULL OR date2>?)))";
            ps = con.prepareStatement(query);
            ps.setInt(1, resourceId);
            ps.setDate(2, sqlDate1);
            ps.setDate(3, sqlDate1);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate2);
            ResultSet rs = ps.executeQuery();
            result = rs.next() && rs.getInt(1) > 0;
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeStatement(ps);
        }
        return result;
    }

    @Override
    protected void insertResourceUseList(int resourceId, List<NumberResourceUse> resourceUseList) throws Exception {
        // The resource id is the same for every row, so it is bound once. The statement is then
        // reused for each element, and an empty list inserts nothing. If one insert fails, the
        // rows before it stay, and the statement is still closed.
        String query = "INSERT INTO " + tableName + " SET resource_id=?, cid=?, date1=?, date2=?, date_reserve=?,  comment=?, reserve_user_id=?";
        PreparedStatement psInsert = con.prepareStatement(query);
        try {
            psInsert.setInt(1, resourceId);
            for (NumberResourceUse ruse : resourceUseList) {
                psInsert.setInt(2, ruse.getContractId());
                psInsert.setDate(3, TimeUtils.convertDateToSqlDate(ruse.getDateFrom()));
                psInsert.setDate(4, TimeUtils.convertDateToSqlDate(ruse.getDateTo()));
                psInsert.setDate(5, TimeUtils.convertDateToSqlDate(ruse.getDateReserve()));
                psInsert.setString(6, ruse.getComment());
                psInsert.setInt(7, ruse.getUserId());
                psInsert.executeUpdate();
            }
        } finally {
            psInsert.close();
        }
    }

    @Override
    public void closeResourceUse(int cid, java.util.Date date) {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("UPDATE " + tableName + " SET date2=?, date_reserve=?  WHERE cid=? AND (date2 IS NULL OR date2>?)");
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date));

            int reserveMothCount = Setup.getSetup().getModuleSetup(mid).getInt("phone.resource.reserve.month.count", 1);
            // plusPeriod works on a Calendar, so the date is first copied into one.
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(TimeUtils.plusPeriod(cal, Calendar.MONTH, reserveMothCount)));
            ps.setInt(3, cid);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date));
            ps.executeUpdate();

            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
            // SQL failures are rethrown unchecked after printing, so the caller sees that the
            // close did not happen.
            throw new RuntimeException(e);
        } finally {
            ServerUtils.closeStatement(ps);
        }
    }
}
