/*
 * Reads one page of global script run logs for a date range. The table is chosen by the start
 * date's month, rows are matched on whole days, and the page records the total row count.
 */
package seltevo.billing.server.script.global.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;

public class GlobalScriptLogManager {
	private Setup setup;

	public GlobalScriptLogManager(Setup setup) {
		this.setup = setup;
	}

	private GlobalScriptLog getScriptLogFromRS(ResultSet rs) throws SQLException {
		GlobalScriptLog result = new GlobalScriptLog();
		result.setTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("time")));
		result.setTitle(rs.getString("title"));
		result.setData(rs.getString("data"));
		return result;
	}

	public List<GlobalScriptLog> getScriptLogList(int cid, Date start, Date end, Page page) {
		List<GlobalScriptLog> result = new ArrayList<GlobalScriptLog>();
		if(start == null) {
			return result;
		}
		// The suffix follows _yyyyMM, so only the start date's month table is searched.
		String table = new StringBuilder("log_gscript_process").append(TimeUtils.format(start, "_yyyyMM")).toString();

		Connection con = setup.getDBTrashOrMasterConnectionFromPool(table);
		try {
			if(ServerUtils.tableExists(con, table)) {
				// TO_DAYS drops the time of day, so each bound includes its whole day.
				// SQL_CALC_FOUND_ROWS lets the page read the unlimited total afterwards.
				StringBuffer query = new StringBuffer("SELECT SQL_CALC_FOUND_ROWS * FROM ").append(table)
						.append(" WHERE TO_DAYS(time)>=TO_DAYS('").append(TimeUtils.formatSQLDate(start));

				if(end != null)
					query.append("') AND TO_DAYS(time)<=TO_DAYS('").append(TimeUtils.formatSQLDate(end)).append("')");
				else
					query.append("')");
				query.append(" ORDER BY time ");

				// A missing page or a page size of zero adds no limit, so every matching row comes
				// back.
				if(page!=null && page.getPageSize()>0) {
					query.append(page.getLimit());
				}

				PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
				try {
					ResultSet rs = ps.executeQuery();

					while(rs.next()) {
						result.add(getScriptLogFromRS(rs));
					}
					rs.close();
				} finally {
					ps.close();
				}

				if(page != null) {
					// Runs on the same connection right after the select, because MySQL found-row
					// counts are per connection.
					page.processFoundRows(con);
				}

				return result;

			} else {
				return result;
			}
		} catch(SQLException e) {
			e.printStackTrace();
			return result;
		} finally {
			ServerUtils.closeConnection(con);
		}
	}
}
