/*
 * Answers a contract search request by building one of several SQL queries, chosen by the integer
 * request parameter "type", and adding each matching contract id and label under a "contracts"
 * element of the response. doAction first turns the del, fc and show_sub parameters into the
 * shared filter text and normalizes "parameters" into an id list. A per-type method then builds
 * the select, appends the permission join and conditions through addUserPermition, binds
 * placeholders in the order they appear in the text, and lists rows through addContractItems. The
 * total match count goes into the records field, taken from a separate COUNT query or from MySQL's
 * FOUND_ROWS after an SQL_CALC_FOUND_ROWS select, and doAction writes it out with the paging
 * attributes.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.AddressParamCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionFindContract extends ActionBase {
	/**
	 * Paging state from getPage; its page size decides whether each query gets a LIMIT ?, ? clause
	 * and whether paging attributes are written.
	 */
	private Page page = null;
	/**
	 * Total written as allRecord; it stays 0 when the chosen branch returns early or the type has
	 * no branch.
	 */
	private int records = 0;
	/**
	 * Extra conditions shared by all query builders; each piece starts with AND, so it can follow
	 * a WHERE or a join's ON clause.
	 */
	private String filter = "";
	/**
	 * The "parameters" request value normalized by toIdList; null when the request lacks it, and
	 * several branches return early when it is blank.
	 */
	private String parameters = null;

	@Override
	public void doAction() throws SQLException, BGException {
		// With del=0 only rows with del=0 are kept; any other value, or the default -1, adds
		// nothing. fc is added only when it is 0 or more, for example fc=3 gives " AND fc=3 ".
		int del = getIntParameter("del", -1);
		filter = (del == 0) ? " AND del=0 " : "";
		int fc = getIntParameter("fc", -1);
		filter += fc > -1 ? " AND fc=" + fc + " " : "";

		// show_sub defaults to 1; a value of 0 or less keeps only contracts whose scid is 0 or -1.
		boolean showSub = getIntParameter("show_sub", 1) > 0;
		if (!showSub) {
			filter += " AND scid IN ( 0, -1 ) ";
		}

		// Both page and parameters must be set before dispatch, since the select methods read
		// these fields.
		page = this.getPage();
		parameters = toIdList(getParameter("parameters"));

		Element contracts = createElement(rootNode, "contracts");

		// Types without a branch, such as 0, 4, 5, 8 or 10, leave the element empty and records at
		// 0.
		int type = getIntParameter("type", 0);

		if (type == 1) {
			selectForType1(contracts);

		} else if (type == 2) {
			selectForType2(contracts);

		} else if (type == 3) {
			selectForType3(contracts);

		} else if (type == 6) {
			selectForType6(contracts);

		} else if (type == 7) {
			selectForType7(contracts);

		} else if (type == 9) {
			selectForTypePhone(contracts);

		} else if (type == 11) {
			selectForType11(contracts);

		} else if (type == 12) {
			selectForType12(contracts);

		} else if (type == 13) {
			selectForType13(contracts);

		} else if (type == 14) {
			selectForType14(contracts);

		}

		// A page size of 0 or less means no LIMIT was used, so no paging attributes are set;
		// allRecord is written either way.
		if (page.getPageSize() > 0) {
			page.setRecordCount(records);
			setPageAttribute(contracts, page);
		}
		contracts.setAttribute("allRecord", String.valueOf(records));
	}

	/**
	 * Lists contracts having a contract_parameter_type_1 value, for a pid in parameters, that
	 * matches the "parameter" request value as a regular expression; both sides are upper-cased,
	 * so the match ignores case.
	 */
	private void selectForType1(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		String parameter = getParameter("parameter");

		if (parameter == null || parameter.trim().length() == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
		sb.append("FROM contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
		count.append("SELECT count(DISTINCT contract.id) FROM ");
		count.append("contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
		where.append("WHERE t2.pid in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		where.append("AND UPPER(t2.val) REGEXP ?");
		// Must run before where is appended, because it adds the permission join to both FROM
		// clauses and its conditions to where.
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		// The count shares the same WHERE text but has no LIMIT, so only placeholder 1 is bound on
		// it.
		count.append(where);

		PreparedStatement ps = con.prepareStatement(sb.toString());
		// Placeholder 1 is the regex in where; the LIMIT placeholders follow as 2 and 3, the first
		// record number then the page size.
		ps.setString(1, parameter.toUpperCase());
		if (page.getPageSize() > 0) {
			ps.setInt(2, page.getPageFirstRecordNumber());
			ps.setInt(3, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		ps = con.prepareStatement(count.toString());
		ps.setString(1, parameter.toUpperCase());
		readRecordCount(ps);
	}

	/**
	 * Address search over contract_parameter_type_2, either through AddressParamCache when the
	 * address.search.cache setting is above 0 and a street is given, or through a joined SQL query
	 * with optional city, street, house, frac, pod, flat and room conditions.
	 */
	private void selectForType2(Element contracts) throws SQLException {
		int city = getIntParameter("city", 0);
		int street = getIntParameter("street", 0);
		int house = getIntParameter("house", -1);
		String frac = getParameter("frac");
		String flat = getParameter("flat");
		String room = getParameter("room");
		int pod = getIntParameter("pod", -1);

		boolean useCache = setup.getInt("address.search.cache", 0) > 0;

		if (useCache && street > 0) {
			// Empty flat and room become null before the cache lookup, so an empty field is not
			// passed as a criterion.
			if (flat != null && flat.length() == 0) {
				flat = null;
			}
			if (room != null && room.length() == 0) {
				room = null;
			}
			Set<Integer> cids = new HashSet<Integer>();
			// Finds house ids on the street matching house and frac, then gathers contract ids at
			// each house, restricted by flat, room, pod and the parameter ids; duplicates collapse
			// in the set.
			Set<Integer> hids = AddressParamCache.getCache(con).findHouse(street, 0, 0, house, frac);
			for (Integer hid : hids) {
				cids.addAll(AddressParamCache.getCache(con).findContract(hid, flat, room, pod, 0,
						Utils.stringToIntegerSet(parameters)));
			}

			// With no cached match no query runs and records stays 0.
			if (cids.size() > 0) {
				int index = 1;
				PreparedStatement ps = null;
				StringBuilder sb = new StringBuilder();

				// обробка даних
				sb.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', t2.address )");
				sb.append(" FROM contract_parameter_type_2 AS t2 INNER JOIN contract ON contract.id=t2.cid ");
				// filter and the pid list land in the contract join's ON clause rather than in
				// WHERE; only the contract ids from the cache go into WHERE.
				sb.append(filter);
				if (Utils.notBlankString(parameters)) {
					sb.append(" AND t2.pid IN (").append(parameters).append(")");
				}
				StringBuilder where = new StringBuilder();
				where.append(" WHERE contract.id IN (").append(Utils.listToString(cids)).append(")");
				addUserPermition(sb, null, where);
				sb.append(where);
				sb.append(" ORDER BY t2.address");
				if (page.getPageSize() > 0) {
					sb.append(" LIMIT ?, ?");
				}

				ps = con.prepareStatement(sb.toString());
				if (page.getPageSize() > 0) {
					ps.setInt(index++, page.getPageFirstRecordNumber());
					ps.setInt(index++, page.getPageSize());
				}

				addContractItems(contracts, ps);
				ps.close();

				// обробка рядків
				index = 1;
				sb = new StringBuilder();
				// The total here is the number of rows the main select found without its LIMIT.
				sb.append("SELECT FOUND_ROWS()");
				ps = con.prepareStatement(sb.toString());
				// FOUND_ROWS reports on the select just executed on con, so no other select may
				// run on this connection in between.
				readRecordCount(ps);
				ps.close();
			}

		} else {
			StringBuilder sb = new StringBuilder();
			// обробка даних
			sb.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', addr.address )");
			sb.append(" FROM contract_parameter_type_2 AS addr");
			sb.append(" INNER JOIN contract ON contract.id=addr.cid ");
			// Here too filter joins the ON clause of the contract join, and the city, street,
			// house and frac conditions below attach to the ON clause of the city join.
			sb.append(filter);
			sb.append(" INNER JOIN address_house AS house ON addr.hid=house.id");
			sb.append(" INNER JOIN address_street AS street ON street.id=house.streetid ");
			sb.append(" INNER JOIN address_city AS city ON city.id=street.cityid");
			sb.append(city > 0 ? " AND street.cityid=?" : "");
			sb.append(street > 0 ? " AND house.streetid=?" : "");
			sb.append(house > 0 ? " AND house.house=?" : "");
			// frac is matched in two forms, bound below as the raw value and as the value without
			// a leading slash.
			sb.append(notEmptyString(frac) ? " AND ( house.frac=? OR house.frac=? )" : "");

			StringBuilder where = new StringBuilder();
			where.append(" WHERE 1>0 ");
			if (Utils.notBlankString(parameters)) {
				where.append(" AND addr.pid in ( ");
				where.append(parameters);
				where.append(") ");
			}
			where.append(pod >= 0 ? "AND addr.pod=? " : "");
			where.append(notEmptyString(flat) ? " AND addr.flat REGEXP ?" : "");
			where.append(notBlankString(room) ? " AND addr.room REGEXP ?" : "");

			// The permission join must come after the address joins and before WHERE, which is why
			// where is appended only after this call.
			addUserPermition(sb, null, where);
			sb.append(where);
			sb.append(" ORDER BY city.title, street.title, house.house, house.frac, addr.flat, addr.room, contract.title");
			if (page.getPageSize() > 0) {
				sb.append(" LIMIT ?, ?");
			}

			// Binding order must follow placeholder order in the text: city, street, house, both
			// frac forms, pod, flat, room, then the two LIMIT values.
			int index = 1;
			PreparedStatement ps = null;

			ps = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);

			if (city > 0) {
				ps.setInt(index++, city);
			}
			if (street > 0) {
				ps.setInt(index++, street);
			}
			if (house > 0) {
				ps.setInt(index++, house);
			}
			if (notEmptyString(frac)) {
				ps.setString(index++, frac);
				String frac1 = frac;
				// For frac "/2" the second value is "2", so houses stored in either form match; a
				// frac without a leading slash is bound twice unchanged.
				if (frac.length() > 0 && frac.startsWith("/")) {
					frac1 = frac.substring(1);
				}
				ps.setString(index++, frac1);
			}
			if (pod >= 0) {
				ps.setInt(index++, pod);
			}
			// The pattern allows any non-digits around the given number: flat 2 matches "2" or
			// "2a" but not "12" or "21".
			if (notEmptyString(flat)) {
				// "^[^[:digit:]]*2[^[:digit:]]*$"
				ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
			}
			if (notBlankString(room)) {
				ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
			}

			if (page.getPageSize() > 0) {
				ps.setInt(index++, page.getPageFirstRecordNumber());
				ps.setInt(index++, page.getPageSize());
			}

			addContractItems(contracts, ps);
			ps.close();

			// Reads the unpaged total left by the SQL_CALC_FOUND_ROWS select above; with no row,
			// records keeps its earlier value.
			ps = con.prepareStatement("SELECT FOUND_ROWS()");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				records = rs.getInt(1);
			}
			rs.close();
			ps.close();
		}

	}

	/**
	 * E-mail parameter search over contract_parameter_type_3 for the pid list; the mail and name
	 * patterns are each optional, and with neither given every contract with such a parameter for
	 * those pids is listed.
	 */
	private void selectForType3(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		String email = getParameter("mail");
		String name = getParameter("name");
		// Empty strings become null so the matching REGEXP condition and its binding are both
		// skipped.
		if (email != null && email.length() == 0) {
			email = null;
		}
		if (name != null && name.length() == 0) {
			name = null;
		}
		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
		sb.append("FROM contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
		count.append("SELECT count(DISTINCT contract.id) FROM ");
		count.append("contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
		where.append("WHERE t2.pid in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		where.append(email != null ? "AND t2.email REGEXP ? " : "");
		where.append(name != null ? "AND t2.name REGEXP ? " : "");
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		count.append(where);

		// index tracks the optional placeholders: with only name given, name is 1 and the LIMIT
		// values are 2 and 3.
		int index = 1;
		PreparedStatement ps = con.prepareStatement(sb.toString());
		if (email != null) {
			ps.setString(index++, email);
		}
		if (name != null) {
			ps.setString(index++, name);
		}
		if (page.getPageSize() > 0) {
			ps.setInt(index++, page.getPageFirstRecordNumber());
			ps.setInt(index++, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		index = 1;
		// The count query repeats the optional bindings from 1 but has no LIMIT values.
		ps = con.prepareStatement(count.toString());
		if (email != null) {
			ps.setString(index++, email);
		}
		if (name != null) {
			ps.setString(index++, name);
		}
		readRecordCount(ps);
	}

	/**
	 * Date parameter search over contract_parameter_type_6 with optional date1 and date2 bounds,
	 * either of which may be absent.
	 */
	private void selectForType6(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		String parameters = toIdList(getParameter("parameters"));
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");

		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
		sb.append("FROM contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
		count.append("SELECT count(DISTINCT contract.id) FROM ");
		count.append("contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
		where.append("WHERE t2.pid in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		// Bounds are inlined as quoted yyyy-MM-dd text and are inclusive, so no date placeholders
		// exist and only the LIMIT values are bound.
		if (date1 != null) {
			where.append(" AND t2.val>=");
			where.append("'");
			where.append(TimeUtils.format(date1, "yyyy-MM-dd"));
			where.append("' ");
		}
		if (date2 != null) {
			where.append(" AND t2.val<=");
			where.append("'");
			where.append(TimeUtils.format(date2, "yyyy-MM-dd"));
			where.append("' ");
		}
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		count.append(where);

		PreparedStatement ps = con.prepareStatement(sb.toString());

		if (page.getPageSize() > 0) {
			ps.setInt(1, page.getPageFirstRecordNumber());
			ps.setInt(2, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		ps = con.prepareStatement(count.toString());
		readRecordCount(ps);
	}

	/**
	 * Lists contracts whose contract_parameter_type_7 entry for pid has a value in the values id
	 * list; pid must be above 0 and the list non-empty, or nothing is queried and records stays 0.
	 */
	private void selectForType7(Element contracts) throws SQLException {
		int pid = getIntParameter("pid", -1);
		String values = toIdList(getParameter("values"));

		if (pid > 0 && values != null && values.length() > 0) {

			StringBuilder sb = new StringBuilder(150);
			StringBuilder count = new StringBuilder(150);
			StringBuilder where = new StringBuilder(100);
			sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
			sb.append(" FROM contract");
			sb.append(" LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
			count.append("SELECT COUNT(DISTINCT contract.id) FROM contract");
			count.append(" LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
			where.append("WHERE t2.val in ( ");
			where.append(values);
			where.append(") ");
			where.append(filter);
			where.append(" AND t2.pid=").append(pid);
			addUserPermition(sb, count, where);
			sb.append(where);
			sb.append(" ORDER BY contract.title");
			if (page.getPageSize() > 0) {
				sb.append(" LIMIT ?, ?");
			}
			count.append(where);

			// pid and the values are inlined in where, so only the LIMIT values are placeholders.
			PreparedStatement ps = con.prepareStatement(sb.toString());

			if (page.getPageSize() > 0) {
				ps.setInt(1, page.getPageFirstRecordNumber());
				ps.setInt(2, page.getPageSize());
			}

			addContractItems(contracts, ps);

			// get records
			ps = con.prepareStatement(count.toString());
			readRecordCount(ps);
		}
	}

	/**
	 * Phone search over contract_parameter_type_phone_item for the pid list, with an optional
	 * phone pattern matched by REGEXP.
	 */
	private void selectForTypePhone(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		String phone = getParameter("phone");
		if (phone != null && phone.length() == 0) {
			phone = null;
		}

		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(150);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
		sb.append("FROM contract LEFT JOIN ");
		sb.append("contract_parameter_type_phone_item");
		sb.append(" AS t2 ON contract.id=t2.cid ");
		count.append("SELECT count(DISTINCT contract.id) FROM ");
		count.append("contract LEFT JOIN contract_parameter_type_phone_item AS t2 ON contract.id=t2.cid ");
		where.append("WHERE t2.pid in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		// When phone is absent the condition and its binding are both left out, so every contract
		// with a phone entry for those pids is listed.
		if (phone != null) {
			where.append("AND t2.phone REGEXP ?");
		}
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		count.append(where);

		int index = 1;
		PreparedStatement ps = con.prepareStatement(sb.toString());
		if (phone != null) {
			ps.setString(index++, phone);
		}
		if (page.getPageSize() > 0) {
			ps.setInt(index++, page.getPageFirstRecordNumber());
			ps.setInt(index++, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		index = 1;
		ps = con.prepareStatement(count.toString());
		if (phone != null) {
			ps.setString(index++, phone);
		}
		readRecordCount(ps);
	}

	/**
	 * Matches object_param_value_text values of objects linked to the contract, upper-cased on
	 * both sides as in type 1, and adds the object title to each label.
	 */
	private void selectForType11(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		String parameter = getParameter("parameter");
		if (parameter == null || parameter.trim().length() == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
		sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
		sb.append(" LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
		// DISTINCT applies to the id and label pair, so a contract appears once per distinct
		// object title, while this count query counts distinct object ids.
		count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
		count.append(" LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
		where.append("WHERE param_value.param_id in ( ").append(parameters).append(") ");
		where.append(filter);
		where.append(" AND UPPER(param_value.value) REGEXP ? ");
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		count.append(where);

		PreparedStatement ps = con.prepareStatement(sb.toString());
		ps.setString(1, parameter.toUpperCase());
		if (page.getPageSize() > 0) {
			ps.setInt(2, page.getPageFirstRecordNumber());
			ps.setInt(3, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		ps = con.prepareStatement(count.toString());
		ps.setString(1, parameter.toUpperCase());
		readRecordCount(ps);
	}

	/**
	 * Lists contracts with an object whose object_param_value_list value for param pid is in the
	 * values id list; requires pid above 0 and a non-empty list.
	 */
	private void selectForType12(Element contracts) throws SQLException {
		int pid = getIntParameter("pid", -1);
		String values = toIdList(getParameter("values"));

		if (pid > 0 && values != null && values.length() > 0) {

			StringBuilder sb = new StringBuilder(150);
			StringBuilder count = new StringBuilder(150);
			StringBuilder where = new StringBuilder(100);
			sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
			sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
			sb.append(" LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
			count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
			count.append(" LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
			where.append("WHERE param_value.param_id=? AND param_value.value in ( ").append(values)
					.append(") ");
			where.append(filter);
			addUserPermition(sb, count, where);
			sb.append(where);
			sb.append(" ORDER BY contract.title");
			if (page.getPageSize() > 0) {
				sb.append(" LIMIT ?, ?");
			}
			count.append(where);

			PreparedStatement ps = con.prepareStatement(sb.toString());
			// pid is placeholder 1 in both queries; the LIMIT values follow as 2 and 3 only in the
			// main query.
			ps.setInt(1, pid);
			if (page.getPageSize() > 0) {
				ps.setInt(2, page.getPageFirstRecordNumber());
				ps.setInt(3, page.getPageSize());
			}

			addContractItems(contracts, ps);

			// get records
			ps = con.prepareStatement(count.toString());
			ps.setInt(1, pid);
			readRecordCount(ps);
		}
	}

	/**
	 * Object date search over object_param_value_date for the pid list, comparing whole days
	 * through TO_DAYS against optional date1 and date2 bounds.
	 */
	private void selectForType13(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");

		StringBuilder sb = new StringBuilder(150);
		StringBuilder count = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
		sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
		sb.append(" LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");

		count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
		count.append(" LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");

		where.append("WHERE param_value.param_id in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		where.append(" AND (? IS NULL OR TO_DAYS(param_value.value)>=TO_DAYS(?))");
		where.append(" AND (? IS NULL OR TO_DAYS(param_value.value)<=TO_DAYS(?)) ");
		addUserPermition(sb, count, where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		if (page.getPageSize() > 0) {
			sb.append(" LIMIT ?, ?");
		}
		count.append(where);

		int index = 1;
		PreparedStatement ps = con.prepareStatement(sb.toString());
		// Each date is bound twice because each bound uses two placeholders; if the converted
		// value is null, "? IS NULL" is true and that side of the range is ignored.
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date1));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date1));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date2));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date2));
		if (page.getPageSize() > 0) {
			ps.setInt(index++, page.getPageFirstRecordNumber());
			ps.setInt(index++, page.getPageSize());
		}

		addContractItems(contracts, ps);

		// get records
		index = 1;
		ps = con.prepareStatement(count.toString());
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date1));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date1));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date2));
		ps.setDate(index++, TimeUtils. convertDateToSqlDate(date2));
		readRecordCount(ps);
	}

	/**
	 * Object address search over object_param_value_address, with the same address fields as type
	 * 2 but no cache path, and the total from FOUND_ROWS.
	 */
	private void selectForType14(Element contracts) throws SQLException {
		if (parameters == null || parameters.trim().length() == 0) {
			return;
		}

		int city = getIntParameter("city", 0);
		int street = getIntParameter("street", 0);
		int house = getIntParameter("house", -1);
		String frac = getParameter("frac");
		String flat = getParameter("flat");
		String room = getParameter("room");
		int pod = getIntParameter("pod", -1);

		StringBuilder sb = new StringBuilder(150);
		StringBuilder where = new StringBuilder(100);
		sb.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
		sb.append("FROM contract INNER JOIN object ON contract.id=object.cid");
		sb.append(" INNER JOIN object_param_value_address AS param_value ON object.id=param_value.object_id");
		sb.append(" LEFT JOIN address_house AS house ON param_value.hid=house.id ");
		sb.append(" LEFT JOIN address_street AS street ON house.streetid=street.id ");

		where.append("WHERE param_value.param_id in ( ");
		where.append(parameters);
		where.append(") ");
		where.append(filter);
		// pod, city, street and house are inlined as numbers; only flat, room and frac use
		// placeholders.
		if (pod >= 0) {
			where.append(" AND param_value.pod=").append(pod);
		}
		where.append(notEmptyString(flat) ? " AND param_value.flat REGEXP ?" : "");
		where.append(notBlankString(room) ? " AND param_value.room REGEXP ?" : "");
		if (city > 0) {
			where.append(" AND street.cityid=").append(city);
		}
		if (street > 0) {
			where.append(" AND house.streetid=").append(street);
		}
		if (house > 0) {
			where.append(" AND house.house=").append(house);
		}
		if (notBlankString(frac)) {
			where.append(" AND ( house.frac=?");
			// A second frac placeholder is added only for values longer than one character that
			// start with a slash: "/2" yields two, "/" alone yields one.
			if (frac.length() > 1 && frac.startsWith("/")) {
				where.append(" OR house.frac=?");
			}
			where.append(" )");
		}

		// The count builder is discarded, since the total comes from FOUND_ROWS rather than a
		// COUNT query.
		addUserPermition(sb, new StringBuilder(), where);
		sb.append(where);
		sb.append(" ORDER BY contract.title");
		// The page clause comes from page.getLimit as text, so no LIMIT values are bound below.
		sb.append(page.getLimit());

		int index = 1;
		PreparedStatement ps = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);

		// Bindings follow the placeholder order in where: flat, room, then frac and its slashless
		// form.
		if (notEmptyString(flat)) {
			// "^[^[:digit:]]*2[^[:digit:]]*$"
			ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
		}
		if (notBlankString(room)) {
			ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
		}

		if (notBlankString(frac)) {
			ps.setString(index++, frac);
			if (frac.length() > 1 && frac.startsWith("/")) {
				ps.setString(index++, frac.substring(1));
			}
		}

		addContractItems(contracts, ps);
		ps.close();

		// obtain found rows
		String query = "SELECT FOUND_ROWS()";
		ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			records = rs.getInt(1);
		}
		rs.close();
		ps.close();
	}

	/**
	 * Executes the query and adds one list item per row, column 1 as the id and column 2 as the
	 * label; it closes both the result set and the statement, so callers prepare a new statement
	 * afterwards.
	 */
	private void addContractItems(Element element, PreparedStatement ps) throws SQLException {
		java.sql.ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			addListItem(element, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
	}

	/**
	 * Normalizes an id list by turning it into an integer set with Utils.stringToIntegerSet and
	 * back to text with Utils.listToString; null stays null.
	 */
	private static String toIdList(String value) {
		if (value == null) {
			return null;
		}
		return Utils.listToString(Utils.stringToIntegerSet(value));
	}

	/**
	 * Stores column 1 of the first row in records and closes the result set and statement; with no
	 * row, records keeps its earlier value.
	 */
	private void readRecordCount(PreparedStatement ps) throws SQLException {
		java.sql.ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			records = rs.getInt(1);
		}
		rs.close();
		ps.close();
	}

	/**
	 * When the permission entry for userID has a pairEntry, adds a contract_parameter_type_8 join
	 * to the select and, if given, the count builder, and turns its pid and cid into par.pid and
	 * par.val conditions. Callers pass null for count when the total comes from FOUND_ROWS. It
	 * must run before the caller appends where, since the join text goes onto the builder's
	 * current end.
	 */
	private void addUserPermition(StringBuilder sb, StringBuilder count, StringBuilder where)
	{
		PermitionChecker.PermitionEntry pc = PermitionChecker.getUserPermition(userID);
		if (pc. pairEntry != null)
		{
			sb.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
			if (count != null) {
				count.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
			}

			where.append(" AND par.pid=").append(pc. pairEntry. pid);
			where.append(" AND par.val=").append(pc. pairEntry. cid);
		}

		// The contract group filter is appended to where whatever the permission entry holds.
		addContractGroupFilter(where);
	}
}
