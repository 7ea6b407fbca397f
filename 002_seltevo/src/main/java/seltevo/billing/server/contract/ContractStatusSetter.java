/*
 * Scheduled task that brings the status column of each contract in line with the contract_status
 * periods valid on the operating date. A first pass reads the periods in force that day and, where
 * a period's status differs from the contract's stored one, writes it with the period's start
 * date. A second pass finds contracts with no period in force and a stored status other than 0,
 * and sets them active from the day after their last ended period. Each change is written through
 * the main connection and announced both to EventProcessor and to BillingEventBus.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.script.bean.event.ContractStatusChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Планировщик: установка статусов договоров
 */
public class ContractStatusSetter extends TaskBase {

	@Override
	public String getDescription() {
		return defaultDescription + "Задача установки статусов договоров.";
	}

	@Override
	protected boolean initTask() {
		return true;
	}

	@Override
	protected void executeTask() {
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		// The same name is used to create the temporary table and to drop it in finally.
		String TEMP_TABLE_NAME = "contract_status_last";

		try {

			Calendar date = getOperatingTime();
			Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

			String query = null;
			query = "UPDATE contract SET status=?, status_date=? WHERE id=?";
			PreparedStatement psSetStatus = con.prepareStatement(query);

			// LEFT JOIN keeps status rows whose contract is missing; for those, title is null and
			// getInt reads the stored status as 0. Rows come grouped by cid, with higher status
			// codes first.
			query = "SELECT contract_status.cid, contract_status.status, contract_status.date1, contract.title, contract.status " +
					"FROM contract_status LEFT JOIN contract ON contract_status.cid=contract.id " +
					"WHERE (contract_status.date1<=? AND (contract_status.date2 IS NULL OR contract_status.date2>=?) ) " +
					"ORDER BY contract_status.cid, contract_status.status DESC";
			PreparedStatement psSelect = conSlave.prepareStatement(query);

			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
			ResultSet rs = psSelect.executeQuery();
			while (rs.next()) {
				int cid = rs.getInt(1);
				int statusCode = rs.getInt(2);
				Date date1 = rs.getDate(3);

				String title = rs.getString(4);

				int currentStatus = rs.getInt(5);
				// Rows that already match the stored status produce no update and no events.
				if (statusCode != currentStatus) {
					log.info("Set contract " + title + " status " + statusCode
							+ " from " + TimeUtils.formatDate(date1));
					psSetStatus.setInt(1, statusCode);
					psSetStatus.setDate(2, date1);
					psSetStatus.setInt(3, cid);
					psSetStatus.executeUpdate();

					// The event carries the new status, the contract id and the period start date
					// as the date it takes effect from.
					ContractStatus status = new ContractStatus();
					status.setFromDate(date1);
					status.setContractId(cid);
					status.setStatus(statusCode);
					EventProcessor.getProcessor().addEvent(
							new ContractStatusChangedEvent(status)); 					
					BillingEventBus.publish(new StatusChangedEvent(cid, statusCode));
				}				
			}
			psSelect.close();
			
			// временная таблица с последней датой окончания статуса каждого договора
			query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " (UNIQUE(cid)) SELECT " +
					"cid, MAX(date2) as date2 FROM contract_status where date2 < ? GROUP BY cid";
			PreparedStatement ps = conSlave.prepareStatement(query);
			ps.setDate(1, sqlDate);
			ps.executeUpdate();

			// A contract matches when the join to a period in force finds nothing
			// (contract_status.id is null); temp.date2 is null when it has no ended period either.
			query = "SELECT contract.id, temp.date2, contract.title " +
					" FROM contract"
					+ " LEFT JOIN  contract_status ON contract_status.cid = contract.id AND contract_status.date1 <= ? "
					+ "AND (contract_status.date2 is null or contract_status.date2 >= ? )"
					+ " LEFT JOIN " + TEMP_TABLE_NAME + " as temp ON contract.id = temp.cid WHERE contract_status.id is null AND contract.status != 0";

			psSelect = conSlave.prepareStatement(query);
			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
			rs = psSelect.executeQuery();
			//договоры без действующего статуса, у которых в таблице contract
			//стоит статус, отличный от активного
			while (rs.next()) {
				int cid = rs.getInt("id");
				//последняя дата окончания статуса
				Date date2 = rs.getDate("temp.date2");
				// For example, a last period ending on the 14th makes the contract active from the
				// 15th; with no ended period the operating date is used.
				if (date2 != null) {
					//активный статус ставится со следующего дня
					date2 = TimeUtils.convertCalendarToSqlDate
							(TimeUtils.getNextDay
							(TimeUtils.convertDateToCalendar(date2)));
				} else {
					date2 = sqlDate;
				}

				String title = rs.getString("title");
				log.info("Set contract " + title + " status ACTIVE " + " from "
						+ TimeUtils.formatDate(date2));
				psSetStatus.setInt(1, ContractStatus.STATUS_ACTIVE);
				psSetStatus.setDate(2, date2);
				psSetStatus.setInt(3, cid);
				psSetStatus.executeUpdate();

				ContractStatus status = new ContractStatus();
				status.setFromDate(date2);
				status.setContractId(cid);
				status.setStatus(ContractStatus.STATUS_ACTIVE);
				EventProcessor.getProcessor().addEvent(
						new ContractStatusChangedEvent(status));
				BillingEventBus.publish(new StatusChangedEvent(cid, ContractStatus.STATUS_ACTIVE));
			
			}
			psSelect.close();

		} catch (Exception e) {
			// A failure is logged and ends the run; updates made before it are not undone here.
			log.error("Contract status setting failed: " + e.getMessage(), e);
		} finally {
			//удаление таблицы contract_status_last
			try {
				// The pooled connection outlives this run, so the table is dropped to let the next
				// CREATE succeed. Errors from the drop are ignored so the connections still get
				// closed.
				ServerUtils.dropExistTable(conSlave, TEMP_TABLE_NAME);
			} catch (Exception ex2) {
			}
			ServerUtils.closeConnection(con, conSlave);
		}
	}
}
