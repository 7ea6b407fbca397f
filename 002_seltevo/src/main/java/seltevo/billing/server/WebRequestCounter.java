/*
 * Enforces a per-subscriber daily limit on web requests using two tables: web_request_limit holds
 * an individual limit per cid, and web_request_count holds the date and the number of requests
 * counted on that date. The check methods read the individual limit, use the configured default
 * when the row is absent or negative, and treat zero as unlimited. Otherwise they raise today's
 * stored count, or restart it at 1 on a new day, and store it only while it stays within the
 * limit. The remaining methods read or set the limit and read or reset the counter, each taking
 * its own pooled connection and closing it in finally.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public final class WebRequestCounter {

    private static final String TABLE_NAME = "web_request_count";
    /**
     * Any negative stored lim means "use the configured default"; getRequestLimit(int) also
     * returns this value when no row exists.
     */
    public static final int LIMIT_BY_CONFIG = -1;
    /**
     * A zero limit skips counting entirely, so the request is allowed and the counter table is not
     * touched.
     */
    public static final int LIMIT_UNLIMIT = 0;

    /**
     * Хранилище общих настроек.
     */
    private Setup setup;
    /**
     * Default daily limit, 0 when the setting is absent, which makes subscribers with no row or a
     * negative lim unlimited.
     */
    private int maxRequestCount = 0;

    /**
     * Создаёт счётчик, беря дневной лимит запросов из настроек.
     */
    public WebRequestCounter(Setup setup) {
        this.setup = setup;

        // Read only here, so the default does not follow later changes to the settings.
        maxRequestCount = setup.getInt("web.max.day.request.count", 0);
    }

    /**
     * Проверка на ограничения доступа.
     *
     * @param cid - абонент, для которого происходит запрос
     * @return true, если дневной лимит запросов не превышен
     */
    public boolean checkRequestCount(int cid) {
        boolean result = true;
        // Serializes the read-then-write of the counter among callers of this method on this
        // instance; checkRequestCount2 and the other methods do not take this lock.
        synchronized (this) {
        Connection con = setup.getDBConnectionFromPool();
            try {
                PreparedStatement getWebRequestLimitPS = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");
                PreparedStatement getRequestCountPS = con.prepareStatement("SELECT date, count FROM " + TABLE_NAME + " WHERE cid=?");
                PreparedStatement updateRequestCountPS = con.prepareStatement("UPDATE " + TABLE_NAME + " SET date=?, count=? WHERE cid=?");
                PreparedStatement insertRequestCountPS = con.prepareStatement("INSERT INTO " + TABLE_NAME + " (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);

                PreparedStatement ps = getWebRequestLimitPS;

                ps.setInt(1, cid);
                ResultSet rs = ps.executeQuery();
                int requestCount;
                if (rs.next()) {
                    requestCount = rs.getInt(1);
                    // Example: a stored lim of -1 with a default of 100 gives a limit of 100.
                    if (requestCount < 0) {
                        requestCount = maxRequestCount;
                    }
                } else {
                    requestCount = maxRequestCount;
                }
                rs.close();

                if (requestCount == LIMIT_UNLIMIT) {
                    result = true;
                } else {
                    Calendar date = new GregorianCalendar();
                    ps = getRequestCountPS;
                    ps.setInt(1, cid);
                    rs = ps.executeQuery();
                    int count;
                    boolean recordIs;
                    if (rs.next()) {
                        recordIs = true;
                        Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                        int lastCount = rs.getInt(2);

                        // Example: a row dated today with count 4 gives 5; a row dated yesterday
                        // gives 1, so the limit restarts each day.
                        if (TimeUtils.dateEqual(date, lastDate)) {
                            count = lastCount + 1;
                        } else {
                            count = 1;
                        }
                    } else {
                        // With no row yet the request counts as 0, so the inserted row starts at 0
                        // and the next request on the same day becomes 1.
                        count = 0;
                        recordIs = false;
                    }
                    rs.close();

                    // Example: limit 5 and a stored count of 5 today gives 6 > 5, so the request
                    // is refused and the row is left unchanged at 5.
                    result = count <= requestCount;

                    if (result) {
                        // Update and insert take date, count and cid in the same parameter order,
                        // so one set of setters serves both statements.
                        if (recordIs) {
                            ps = updateRequestCountPS;
                        } else {
                            ps = insertRequestCountPS;
                        }

                        ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
                        ps.setInt(2, count);
                        ps.setInt(3, cid);
                        ps.executeUpdate();
                    }
                }

                getWebRequestLimitPS.close();
                getRequestCountPS.close();
                updateRequestCountPS.close();
                insertRequestCountPS.close();
            } catch (Exception e) {
                // result starts as true, so a failure before the comparison lets the request
                // through.
                e.printStackTrace();
            } finally {
                ServerUtils.closeConnection(con);
            }
        }
        return result;
    }

    /**
     * Same algorithm and result as checkRequestCount, but unsynchronized, and each statement is
     * prepared just before use and closed right after.
     */
    public boolean checkRequestCount2(int cid) {
        boolean result = true;

        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            int requestCount;
            if (rs.next()) {
                requestCount = rs.getInt(1);
                if (requestCount < 0) {
                    requestCount = maxRequestCount;
                }
            } else {
                requestCount = maxRequestCount;
            }
            rs.close();
            ps.close();

            if (requestCount == LIMIT_UNLIMIT) {
                result = true;
            } else {
                Calendar date = new GregorianCalendar();
                ps = con.prepareStatement("SELECT date, count FROM " + TABLE_NAME + " WHERE cid=?");
                ps.setInt(1, cid);
                rs = ps.executeQuery();
                int count;
                boolean recordIs;
                if (rs.next()) {
                    recordIs = true;
                    Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                    int lastCount = rs.getInt(2);

                    if (TimeUtils.dateEqual(date, lastDate)) {
                        count = lastCount + 1;
                    } else {
                        count = 1;
                    }
                } else {
                    count = 0;
                    recordIs = false;
                }
                rs.close();
                ps.close();

                result = count <= requestCount;

                if (result) {
                    if (recordIs) {
                        ps = con.prepareStatement("UPDATE " + TABLE_NAME + " SET date=?, count=? WHERE cid=?");
                    } else {
                        ps = con.prepareStatement("INSERT INTO " + TABLE_NAME + " (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);
                    }

                    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
                    ps.setInt(2, count);
                    ps.setInt(3, cid);
                    ps.executeUpdate();

                    ps.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the value reached so far, which is true when the failure came before the
            // comparison.
            return result;
        } finally {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * Returns the stored lim as is, without the default fallback; -1 when no row exists or the
     * query fails.
     */
    public int getRequestLimit(int cid) {
        int result = -1;

        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT lim FROM web_request_limit WHERE cid=?");
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } finally {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * Stores the individual limit (the parameter named count): it tries an update first and
     * inserts only when no row matched.
     */
    public void updateRequestCount(int cid, int count) {
        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement("UPDATE web_request_limit SET lim=? WHERE cid=?");
            ps.setInt(1, count);
            ps.setInt(2, cid);
            int r = ps.executeUpdate();
            ps.close();

            if (r <= 0) {
                ps = con.prepareStatement("INSERT INTO web_request_limit ( cid, lim ) VALUES (?,?)");
                ps.setInt(1, cid);
                ps.setInt(2, count);
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Sets the counter to 0 but keeps the row's date; without a row nothing changes. A row from an
     * earlier day restarts at 1 on the next check anyway.
     */
    public void unblock(int cid) {
        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement("UPDATE " + TABLE_NAME + " SET count=0 WHERE cid=?");
            ps.setInt(1, cid);
            ps.executeUpdate();

            ps.close();

        } catch (SQLException e) {
            e.printStackTrace();
            return;
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Returns today's count: 0 when there is no row, the row is from another day, or the query
     * fails.
     */
    public int getRequestCount(int cid) {
        int count = 0;

        Connection con = setup.getDBConnectionFromPool();
        try {
            Calendar date = new GregorianCalendar();
            PreparedStatement ps = con.prepareStatement("SELECT date, count FROM " + TABLE_NAME + " WHERE cid=?");
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Calendar lastDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
                int lastCount = rs.getInt(2);

                if (TimeUtils.dateEqual(date, lastDate)) {
                    count = lastCount;
                }
            }
            rs.close();
            ps.close();

        } catch (SQLException e) {
            e.printStackTrace();
            return count;
        } finally {
            ServerUtils.closeConnection(con);
        }
        return count;
    }

    /**
     * The configured default, not the per-subscriber value.
     */
    public int getRequestLimit() {
        return maxRequestCount;
    }

    /**
     * Unlike unblock, it also stamps the row with today's date and creates the row when it is
     * missing.
     */
    public void zeroRuestCount(int cid) {
        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement getRequestCountPS = con.prepareStatement("SELECT date, count FROM " + TABLE_NAME + " WHERE cid=?");
            PreparedStatement updateRequestCountPS = con.prepareStatement("UPDATE " + TABLE_NAME + " SET date=?, count=? WHERE cid=?");
            PreparedStatement insertRequestCountPS = con.prepareStatement("INSERT INTO " + TABLE_NAME + " (date, count, cid) VALUES (?, ?, ?)", Statement.NO_GENERATED_KEYS);

            PreparedStatement ps = getRequestCountPS;

            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();

            // Only the existence of a row is used, to choose update or insert; its columns are not
            // read.
            if (rs.next()) {
                ps = updateRequestCountPS;
            } else {
                ps = insertRequestCountPS;
            }

            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(new GregorianCalendar()));
            ps.setInt(2, 0);
            ps.setInt(3, cid);
            ps.executeUpdate();

            getRequestCountPS.close();
            updateRequestCountPS.close();
            insertRequestCountPS.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
