/*
 * Records and queries contract logon attempts over the JDBC connection held by CommonManager. It
 * uses three tables: contract_logon_ok for successes, contract_logon_error for failures, and
 * contract_logon_last for one running counter per contract. The public ok and error methods only
 * pass a boolean to the shared protected clearLogonLog and searchLogon, which pick the table name
 * from it. Searches fill a SearchResult supplied by the caller: rows go into its list and the
 * total match count into its page. No method throws; each failure is printed as a stack trace and
 * the method returns with whatever it had done so far.
 */
package seltevo.billing.server.contract.logon;

import seltevo.billing.server.CommonManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class LogonManager extends CommonManager {
	public LogonManager(Connection con) {
		super(con);
	}

	/**
	 * Получить информацию о последних попытках авторизации
	 * договора
	 *
	 * @param contractId
	 */
	public ContractLogonLast getContractLogonLast(final int contractId) {
		// Stays null when the contract has no row or when the query fails. If several rows match,
		// the last one read wins.
		ContractLogonLast contractLogonLast = null;
		try {
			int index = 1;
			String query = null;
			ResultSet resultSet = null;
			PreparedStatement ps = null;

			query = "SELECT * FROM contract_logon_last WHERE cid=?";
			ps = this.con.prepareStatement(query.toString());
			ps.setInt(index++, contractId);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				contractLogonLast = new ContractLogonLast();
				contractLogonLast.setContractId(resultSet.getInt("cid"));
				contractLogonLast.setRemoteIP(resultSet.getString("ip"));
				contractLogonLast.setCounter(resultSet.getInt("n"));
				contractLogonLast.setDateTime(resultSet.getTimestamp("dt"));
			}
			resultSet.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return contractLogonLast;
	}

	/**
	 * Получить список успешных попыток авторизации
	 *
	 * @param contractIds
	 * @param searchResult
	 */
	public void searchLogonOk(final String contractIds, SearchResult<ContractLogonBase> searchResult) {
		// contractIds is a comma-separated id list; the String variant of searchLogon decides
		// whether it is applied at all.
		searchLogon(true, contractIds, searchResult);
	}

	/**
	 * Получить список успешных попыток авторизации
	 *
	 * @param contractId
	 * @param searchResult
	 */
	public void searchLogonOk(final int contractId, SearchResult<ContractLogonBase> searchResult) {
		searchLogon(true, contractId, searchResult);
	}

	/**
	 * Получить список неудачных попыток авторизации
	 *
	 * @param contractIds
	 * @param searchResult
	 */
	public void searchLogonError(final String contractIds, SearchResult<ContractLogonBase> searchResult) {
		searchLogon(false, contractIds, searchResult);
	}

	/**
	 * Получить список неудачных попыток авторизации
	 *
	 * @param contractId
	 * @param searchResult
	 */
	public void searchLogonError(final int contractId, SearchResult<ContractLogonBase> searchResult) {
		searchLogon(false, contractId, searchResult);
	}

	/**
	 * Очистить журнал успешных попыток авторизации с проверкой на максимальное
	 * количество записей при превышении которого производится очистка записей
	 * старше определенной даты
	 *
	 * @param contractId
	 * @param logonLogRecord
	 * @param logonLogPeriod
	 */
	public void clearLogonOkLog(final int contractId, final int logonLogRecord, final int logonLogPeriod) {
		// logonLogRecord is the row count that must be exceeded before any pruning, and
		// logonLogPeriod is an age in days.
		clearLogonLog(true, contractId, logonLogRecord, logonLogPeriod);
	}

	/**
	 * Очистить журнал неудачных попыток авторизации с проверкой на
	 * максимальное количество записей при превышении которого производится
	 * очистка записей старше определенной даты
	 *
	 * @param contractId
	 * @param logonLogRecord
	 * @param logonLogPeriod
	 */
	public void clearLogonErrorLog(final int contractId, final int logonLogRecord, final int logonLogPeriod) {
		clearLogonLog(false, contractId, logonLogRecord, logonLogPeriod);
	}

	/**
	 * Сохранения информации об успешной авторизации
	 *
	 * @param contractId
	 * @param remoteAddr
	 * @param sessionId
	 * @param user
	 */
	public void saveLogonOk(final int contractId, final String remoteAddr, final String sessionId, final String user) {
		String query = null;
		PreparedStatement ps = null;
		try {
			int index = 1;

			// The timestamp comes from the database clock through now(), not from this JVM.
			query = "INSERT contract_logon_ok SET cid=?, dt=now(), ip=?, session_id=?, user=?";
			ps = this.con.prepareStatement(query);
			ps.setInt(index++, contractId);
			ps.setString(index++, remoteAddr);
			ps.setString(index++, sessionId);
			ps.setString(index++, user);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Сохранения информации об неудачной авторизации
	 *
	 * @param contractId
	 * @param remoteAddr
	 * @param request
	 */
	public void saveLogonError(final int contractId, final String remoteAddr, final HttpServletRequest request) {
		String query = null;
		PreparedStatement ps = null;
		try {
			int index = 1;
			// request_data holds only a fixed masked password marker, never the submitted value.
			StringBuilder builder = new StringBuilder();

			// TODO определить правильный способ хранения данных пользовательского запроса и причины ошибки
			builder.append("pswd = ");
			// введённый пароль в журнал не пишется
			builder.append("***");

			query = "INSERT contract_logon_error SET cid=?, login=?, dt=now(), ip=?, error_code=?, request_data=?";
			ps = this.con.prepareStatement(query);
			ps.setInt(index++, contractId);
			// The login stored is the request's user parameter exactly as sent, and error_code is
			// always 1 when written from here.
			ps.setString(index++, request.getParameter("user"));
			ps.setString(index++, remoteAddr);
			ps.setInt(index++, 1);
			ps.setString(index++, builder.toString());
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Очистить журнал авторизации договора
	 *
	 * @param okTable
	 * @param contractId
	 * @param logonLogRecord
	 * @param logonLogPeriod
	 */
	protected void clearLogonLog(boolean okTable, final int contractId, final int logonLogRecord, final int logonLogPeriod) {
		// Only these two fixed table names are ever concatenated into the SQL, and okTable chooses
		// between them.
		String tableName = "contract_logon_error";
		if (okTable) {
			tableName = "contract_logon_ok";
		}
		try {
			int index = 1;
			int count = 0;
			ResultSet rs = null;
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder();

			query.append("SELECT COUNT(*) FROM ");
			query.append(tableName);
			query.append(" WHERE cid=?");
			ps = this.con.prepareStatement(query.toString());
			ps.setInt(index++, contractId);
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			// Pruning runs only when the contract has more rows than logonLogRecord. It then
			// deletes every row older than the period, so the remaining count can still exceed the
			// limit.
			if (count > logonLogRecord) {
				index = 1;
				query = new StringBuilder();
				query.append("DELETE FROM ");
				query.append(tableName);
				query.append(" WHERE cid=? AND dt<?");
				ps = this.con.prepareStatement(query.toString());
				ps.setInt(index++, contractId);
				// Converts days to milliseconds in long arithmetic because of the L suffix. For
				// logonLogPeriod 30 this gives 30 × 86,400,000 = 2,592,000,000 ms before now as
				// the cutoff.
				ps.setTimestamp(index++, new Timestamp((System.currentTimeMillis() - (logonLogPeriod * 86400000L))));
				ps.executeUpdate();
				ps.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Выборка списка попыток авторизации в соответствии с ид договора, типом
	 * таблицы и заданными критериями пагинации и периода
	 *
	 * @param okTable
	 * @param contractId
	 * @param searchResult
	 */
	@SuppressWarnings({ "resource", "null" })
	protected void searchLogon(boolean okTable, final int contractId, SearchResult<ContractLogonBase> searchResult) {
		String tableName = "contract_logon_error";
		if (okTable) {
			tableName = "contract_logon_ok";
		}
		// A null searchResult makes the method do nothing. Otherwise its page and list are read
		// from it and filled in place, so searchResult must supply a page.
		if (searchResult != null) {
			Page page = searchResult.getPage();
			Period period = searchResult.getPeriod();
			List<ContractLogonBase> list = searchResult.getList();
			PreparedStatement ps = null;
			try {
				int index = 1;
				ResultSet resultSet = null;
				StringBuilder query = new StringBuilder();
				StringBuilder queryWhere = new StringBuilder();

				query.append("SELECT * FROM ");
				query.append(tableName);
				query.append(" WHERE cid=?");
				// Both date bounds are strict. The WHERE tail is kept separately in queryWhere so
				// the count query below applies exactly the same filters.
				if (period != null) {
					if (period.getFromDate() != null) {
						queryWhere.append(" AND dt>?");
					}
					if (period.getToDate() != null) {
						queryWhere.append(" AND dt<?");
					}
				}
				query.append(queryWhere);
				// A page size of 0 or less returns every matching row, with no LIMIT.
				if (page.getPageSize() > 0) {
					query.append(" LIMIT ?, ?");
				}

				ps = this.con.prepareStatement(query.toString());
				// Values must be bound in the order the placeholders were appended: cid, then the
				// from date, then the to date, then offset and size.
				ps.setInt(index++, contractId);
				if (period != null) {
					if (period.getFromDate() != null) {
						ps.setTimestamp(index++, convertDateToTimestamp(period.getFromDate()));
					}
					if (period.getToDate() != null) {
						// The upper bound is the value of period.getNextToDate(), not getToDate(),
						// and rows must fall strictly before it.
						ps.setTimestamp(index++, convertDateToTimestamp(period.getNextToDate()));
					}
				}
				if (page.getPageSize() > 0) {
					// Page index is 1-based: pageIndex 3 with pageSize 20 gives offset 40, which
					// returns rows 41 to 60.
					ps.setInt(index++, (page.getPageIndex() - 1) * page.getPageSize());
					ps.setInt(index++, page.getPageSize());
				}

				resultSet = ps.executeQuery();
				// okTable also decides which bean each row becomes; both kinds go into the same
				// ContractLogonBase list.
				while (resultSet.next()) {
					if (okTable) {
						ContractLogonOk contractLogonOk = new ContractLogonOk();
						contractLogonOk.setContractId(resultSet.getInt("cid"));
						contractLogonOk.setRemoteIP(resultSet.getString("ip"));
						contractLogonOk.setSessionId(resultSet.getString("session_id"));
						contractLogonOk.setDateTime(resultSet.getTimestamp("dt"));
						// The ok table's user column is stored as the password type.
						contractLogonOk.setPasswordType(resultSet.getString("user"));
						list.add(contractLogonOk);
					} else {
						ContractLogonError contractLogonError = new ContractLogonError();
						contractLogonError.setContractId(resultSet.getInt("cid"));
						contractLogonError.setRemoteIP(resultSet.getString("ip"));
						contractLogonError.setLogin(resultSet.getString("login"));
						contractLogonError.setDateTime(resultSet.getTimestamp("dt"));
						contractLogonError.setErrorCode(resultSet.getInt("error_code"));
						contractLogonError.setRequestData(resultSet.getString("request_data"));
						list.add(contractLogonError);
					}
				}
				resultSet.close();
				ps.close();

				// The count reuses queryWhere but adds no LIMIT, so setRecordCount receives the
				// total across all pages.
				index = 1;
				query = new StringBuilder();
				query.append("SELECT COUNT(*) FROM ");
				query.append(tableName);
				query.append(" WHERE cid=?");
				query.append(queryWhere);

				ps = this.con.prepareStatement(query.toString());
				ps.setInt(index++, contractId);
				if (period != null) {
					if (period.getFromDate() != null) {
						ps.setTimestamp(index++, convertDateToTimestamp(period.getFromDate()));
					}
					if (period.getToDate() != null) {
						ps.setTimestamp(index++, convertDateToTimestamp(period.getNextToDate()));
					}
				}
				resultSet = ps.executeQuery();
				// COUNT(*) yields a single row, so the record count is set once.
				while (resultSet.next()) {
					page.setRecordCount(resultSet.getInt(1));
				}
				resultSet.close();
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closes the statement when an exception skipped the close calls above.
				ServerUtils.closeStatement(ps);
			}
		}
	}

	/**
	 * Выборка списка попыток авторизации в соответствии с ид договора, типом
	 * таблицы и заданными критериями пагинации и периода
	 *
	 * @param okTable
	 * @param contractIds
	 * @param searchResult
	 */
	@SuppressWarnings({ "resource", "null" })
	protected void searchLogon(boolean okTable, final String contractIds, SearchResult<ContractLogonBase> searchResult) {
		String tableName = "contract_logon_error";
		if (okTable) {
			tableName = "contract_logon_ok";
		}
		if (searchResult != null) {
			Page page = searchResult.getPage();
			Period period = searchResult.getPeriod();
			List<ContractLogonBase> list = searchResult.getList();
			PreparedStatement ps = null;
			try {
				int index = 1;
				ResultSet resultSet = null;
				StringBuilder query = new StringBuilder();
				StringBuilder queryWhere = new StringBuilder();

				// The join adds each row's contract title. LEFT JOIN keeps attempts that have no
				// matching contract row, and their title comes back as null.
				query.append("SELECT t1.*, t2.title FROM ");
				query.append(tableName);
				query.append(" AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id WHERE 1=1");
				// The id list is pasted into the SQL only when it is digits separated by commas
				// with optional spaces, such as "12, 15,20". Null or any other text drops the cid
				// filter, so attempts for all contracts are returned.
				if (contractIds != null && contractIds.matches("^\\d+(,\\s*\\d+)*$")) {
					queryWhere.append(" AND t1.cid IN ( ");
					queryWhere.append(contractIds);
					queryWhere.append(" )");
				}
				// Here period is read without a null check, so searchResult must carry a period.
				if (period.getFromDate() != null) {
					queryWhere.append(" AND t1.dt>?");
				}
				if (period.getToDate() != null) {
					queryWhere.append(" AND t1.dt<?");
				}
				query.append(queryWhere);
				if (page.getPageSize() > 0) {
					query.append(" LIMIT ?, ?");
				}

				// There is no cid placeholder because the ids are written inline, so binding
				// starts with the dates.
				ps = this.con.prepareStatement(query.toString());
				if (period.getFromDate() != null) {
					ps.setTimestamp(index++, convertDateToTimestamp(period.getFromDate()));
				}
				if (period.getToDate() != null) {
					ps.setTimestamp(index++, convertDateToTimestamp(period.getNextToDate()));
				}
				if (page.getPageSize() > 0) {
					ps.setInt(index++, (page.getPageIndex() - 1) * page.getPageSize());
					ps.setInt(index++, page.getPageSize());
				}

				resultSet = ps.executeQuery();
				while (resultSet.next()) {
					if (okTable) {
						ContractLogonOk contractLogonOk = new ContractLogonOk();
						// Columns are read by labels qualified with the t1 and t2 aliases.
						contractLogonOk.setContractId(resultSet.getInt("t1.cid"));
						contractLogonOk.setContractTitle(resultSet.getString("t2.title"));
						contractLogonOk.setRemoteIP(resultSet.getString("t1.ip"));
						contractLogonOk.setSessionId(resultSet.getString("t1.session_id"));
						contractLogonOk.setDateTime(resultSet.getTimestamp("t1.dt"));
						contractLogonOk.setPasswordType(resultSet.getString("t1.user"));
						list.add(contractLogonOk);
					} else {
						ContractLogonError contractLogonError = new ContractLogonError();
						contractLogonError.setContractId(resultSet.getInt("t1.cid"));
						contractLogonError.setContractTitle(resultSet.getString("t2.title"));
						contractLogonError.setRemoteIP(resultSet.getString("t1.ip"));
						contractLogonError.setLogin(resultSet.getString("t1.login"));
						contractLogonError.setDateTime(resultSet.getTimestamp("t1.dt"));
						contractLogonError.setErrorCode(resultSet.getInt("t1.error_code"));
						contractLogonError.setRequestData(resultSet.getString("t1.request_data"));
						list.add(contractLogonError);
					}
				}
				resultSet.close();
				ps.close();

				index = 1;
				query = new StringBuilder();
				query.append("SELECT COUNT(*) FROM ");
				query.append(tableName);
				// The count does not need the title, so it drops the join but keeps the t1 alias
				// that queryWhere refers to.
				query.append(" AS t1 WHERE 1=1");
				query.append(queryWhere);

				ps = this.con.prepareStatement(query.toString());
				if (period.getFromDate() != null) {
					ps.setTimestamp(index++, convertDateToTimestamp(period.getFromDate()));
				}
				if (period.getToDate() != null) {
					ps.setTimestamp(index++, convertDateToTimestamp(period.getNextToDate()));
				}
				resultSet = ps.executeQuery();
				while (resultSet.next()) {
					page.setRecordCount(resultSet.getInt(1));
				}
				resultSet.close();
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ServerUtils.closeStatement(ps);
			}
		}
	}

	/**
	 * Обновление счетчика и времени попытки авторизации
	 * @param contractId
	 * @param n
	 * @param remoteAddr
	 */
	public void updateContractLogonLast(final int contractId, final int n, final String remoteAddr) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;

			// A non-negative n is added to the stored counter, and a negative n resets it to 0.
			// For example, a counter of 2 with n 1 becomes 3, and n 0 only refreshes the time and
			// IP.
			if (n > -1) {
				query = "UPDATE contract_logon_last SET dt=now(), n=n+?, ip=? WHERE cid=?";
				ps = this.con.prepareStatement(query);
				ps.setInt(index++, n);
				ps.setString(index++, remoteAddr);
				ps.setInt(index++, contractId);
				// No updated row means the contract has no entry yet, so one is inserted with n as
				// its starting counter.
				if (ps.executeUpdate() == 0) {
					ps.close();
					index = 1;
					query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=?, ip=?";
					ps = this.con.prepareStatement(query);
					ps.setInt(index++, contractId);
					ps.setInt(index++, n);
					ps.setString(index++, remoteAddr);
					ps.executeUpdate();
				}
				ps.close();
			} else {
				index = 1;
				query = "UPDATE contract_logon_last SET dt=now(), n=0, ip=? WHERE cid=?";
				ps = this.con.prepareStatement(query);
				ps.setString(index++, remoteAddr);
				ps.setInt(index++, contractId);
				// Uses the same update-then-insert fallback, with the new row's counter starting
				// at 0.
				if (ps.executeUpdate() == 0) {
					ps.close();
					index = 1;
					query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=0, ip=?";
					ps = this.con.prepareStatement(query);
					ps.setInt(index++, contractId);
					ps.setString(index++, remoteAddr);
					ps.executeUpdate();
				}
				ps.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Очистить информацию о попытках авторизации договора по ид договора
	 * @param contractId
	 */
	public void deleteContractLogonLast(final int contractId) {
		try {
			PreparedStatement ps = null;

			// Removes the contract's counter row; the next call to updateContractLogonLast creates
			// it again.
			ps = this.con.prepareStatement("DELETE FROM contract_logon_last WHERE cid=?");
			ps.setInt(1, contractId);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
