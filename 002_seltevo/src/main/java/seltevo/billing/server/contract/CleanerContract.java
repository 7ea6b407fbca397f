/*
 * Scheduled task that picks contracts for deletion using two rule tables valid on the current
 * date, then hands them to ContractRemover. Rules from contract_delete_time select contracts
 * closed for a given number of months. Rules from contract_delete_money select contracts whose
 * balance is at or under a sum and that had no account movement over a span of months. Both lists
 * are read through the slave connection and merged without duplicates; the titles are mailed when
 * an address is set, and the contracts are then removed through the main connection.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Планировщик: удаление договоров
 */
public class CleanerContract extends TaskBase {

	/**
	 * Upper bound on contracts taken by the closed-date rules in one run; initTask replaces it
	 * with the max_closed task parameter when that is given.
	 */
	private int _max_by_close = 10;
	/**
	 * The same bound for the balance rules, read from max_balance.
	 */
	private int _max_by_balance = 10;
	private String _email;
	/**
	 * Folder handed to ContractRemover; without a folder parameter it is the root.
	 */
	private String _folder = "/";
	/**
	 * Both connections are taken from the pool at the start of executeTask and closed in its
	 * finally block, so the helper methods work only inside a run.
	 */
	private Connection con, conSlave;

	@Override
	public String getDescription() {
		return defaultDescription + "Задача удаления старых договоров.";
	}

	@Override
	protected boolean initTask() {
		_max_by_close = taskSetup.getInt("max_closed", _max_by_close);
		_max_by_balance = taskSetup.getInt("max_balance", _max_by_balance);
		_email = taskSetup.get("email", _email);
		_folder = taskSetup.get("folder", _folder);
		return true;
	}

	@Override
	public void executeTask() {
		con = setup.getDBConnectionFromPool();
		conSlave = setup.getDBSlaveConnectionFromPool();

		try {
			String query = null;
			query = "SELECT time,gr FROM contract_delete_time WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
			PreparedStatement psSelectRulesTime = conSlave.prepareStatement(query);
			query = "select time,gr,money FROM contract_delete_money WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
			PreparedStatement psSelectRulesMoney = conSlave.prepareStatement(query);

			// Merged ids keep the order they were first found: closed-date picks come first, then
			// balance picks, and each id appears once. For example, [5, 7] and [7, 9] merge to [5,
			// 7, 9].
			Vector<Integer> cids = new Vector<Integer>();
			ResultSet rsRule = null;

			rsRule = psSelectRulesTime.executeQuery();
			Vector<Integer> cids1 = deleteByClose(rsRule);
			for (Integer cid : cids1) {
				if (!cids.contains(cid)) cids.add(cid);
			}

			rsRule = psSelectRulesMoney.executeQuery();
			Vector<Integer> cids2 = deleteByBalance(rsRule);
			for (Integer cid : cids2) {
				if (!cids.contains(cid)) cids.add(cid);
			}

			//send notify
			ContractUtils cu = new ContractUtils(con);
			// Holds one line per contract title; it stays empty when nothing was selected, and
			// then no mail is sent.
			StringBuffer msg = new StringBuffer();
			for (int k = 0; k < cids.size(); k++) {
				Integer cid = cids.get(k);
				msg.append("\n");
				msg.append(cu.getContractTitle(cid, true));
			}

			if (_email != null && msg.length() > 0) {
				MailMsg mail = new MailMsg(setup);
				mail.sendMessage(_email, "These contracts were deleted!", msg.toString());
			}

			//try to remove
			log.info("Removing " + cids);
			// Removal starts only after the mail has gone out, and it is called even when the list
			// is empty.
			ContractRemover remover = new ContractRemover(setup, con, _folder);
			remover.removeContracts(cids, true);
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
		} finally {
			ServerUtils.closeConnection(con, conSlave);
		}
	}

	private Vector<Integer>
			deleteByClose(ResultSet rsRules) {
		Vector<Integer> cids = new Vector<Integer>();
		int count = 0;
		try {
			String query;

			// Matches contracts with a set end date older than the rule's month count, whose gr
			// shares at least one bit with the rule's gr, and with scid=0, in title order.
			query =
					"SELECT id FROM contract WHERE !(date2 is NULL) && date2 < date_sub(curdate(), interval ? month) AND gr&?>0 AND scid=0 ORDER BY title";

			PreparedStatement ps = conSlave.prepareStatement(query);

			// The count is shared across rules. With a limit of 10, a first rule yielding 7 ids
			// leaves room for only 3 from the next, and rules after the limit is reached are not
			// read.
			while (count < _max_by_close && rsRules.next()) {
				long gr = rsRules.getLong("gr");
				int months = rsRules.getInt("time");
				//select contracts of the groups closed more than the given number of months ago
				ps.setInt(1, months);
				ps.setLong(2, gr);
				ResultSet rsCids = ps.executeQuery();
				while (rsCids.next()) {
					cids.add(new Integer(rsCids.getInt(1)));
					count++;
					if (count >= _max_by_close) break;
				}
			}

		} catch (Exception ex) {
			// An SQL failure is only printed, and the ids gathered so far are still returned, so
			// the run goes on with a partial list.
			ex.printStackTrace();
		}
		return cids;
	}

	private Vector<Integer> deleteByBalance(ResultSet rsRules) {
		Vector<Integer> cids = new Vector<Integer>();
		String query = null;
		PreparedStatement ps = null;
		BalanceUtils cu = new BalanceUtils(conSlave);
		int count = 0;

		try {
			while (count < _max_by_balance && rsRules.next()) {
				long gr = rsRules.getLong("gr");
				float money = rsRules.getFloat("money");
				int months = rsRules.getInt("time");
				// A positive gr limits the search to contracts sharing a bit with it; a zero or
				// negative gr applies the rule to every contract with scid=0.
				if (gr > 0) {
					query =
							"SELECT id FROM contract WHERE (( date1 IS NULL ) OR DATE_ADD( date1, INTERVAL ? MONTH )<=NOW()) AND gr&?>0 AND scid=0";

					ps = conSlave.prepareStatement(query);

					ps.setInt(1, months);
					ps.setLong(2, gr);

				} else {
					query =
							"SELECT id FROM contract WHERE (( date1 IS NULL ) OR DATE_ADD( date1, INTERVAL ? MONTH )<=NOW()) AND scid=0";
					ps = conSlave.prepareStatement(query);
					ps.setInt(1, months);
				}

				ResultSet rsCidFromGroups = ps.executeQuery();

				while (rsCidFromGroups.next()) {
					int cid = rsCidFromGroups.getInt(1);
					//check
					if (cu.getBalance(getOperatingTime().getTime(), cid).floatValue() <= money) {
						boolean delete = true;
						Calendar

						time = (Calendar) getOperatingTime().clone();
						// The first pass checks the operating month itself and each later pass
						// steps one month back. With months=3 the operating month and the two
						// before it are checked; with months 0 or less no month is checked and the
						// balance alone decides.
						for (int i = 0; i < months; i++) {
							//go back by months
							time.add(Calendar.MONTH, i == 0 ? 0 : -1);
							if (cu.wasMoveByAccount(time, cid)) {
								delete = false;
								break;
							}
						}

						if (delete) {
							cids.add(new Integer(cid));
							count++;
							// The break leaves only this rule's result set; the outer while then
							// sees the count and stops reading rules.
							if (count >= _max_by_balance)
								break; //stop reading contracts of the current rule
						}
					}
				}
				// A new statement is prepared for each rule, so both are closed before the next
				// rule is read.
				rsCidFromGroups.close();
				ps.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cids;
	}

	/**
	 * Runs one pass by hand, using a local settings file and inline task parameters.
	 */
	public static void main(String[] args) {
		Setup setup = new Setup("data.data");
		CleanerContract task = new CleanerContract();
		task.setExecutingTime(new GregorianCalendar());
		task.initTask(setup, 1, "max_balance=100\nmax_closed=12\nemail=user@mail.example");
		task.startTask();
	}
}
