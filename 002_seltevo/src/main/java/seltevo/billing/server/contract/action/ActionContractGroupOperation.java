/*
 * Applies one bulk change, chosen by the "type" request parameter, to every contract listed in the
 * comma-separated "cids" parameter. doAction parses the ids once and hands the list to one private
 * handler, which reads its own parameters and loops over the contracts, skipping null or
 * non-positive ids in most handlers. Handlers either write through JDBC on the shared connection
 * "con" or go through the contract manager classes. The tariff handlers also publish a
 * TariffChangedEvent for each tariff record they write. Status, tariff, tariff-group, script,
 * module, allowed-service, comment-template and group-membership changes are covered.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Групповые операции с договорами
 */
public class ActionContractGroupOperation extends ActionBase
{

	/**
	 * Does nothing when "cids" is blank or "type" matches no branch, so an unknown type returns
	 * without error and without any change.
	 */
	@Override
	public void doAction() throws SQLException, BGException
	{
		String type = getParameter("type");
		String cids = getParameter("cids");

		if( Utils.notBlankString(cids))
		{
			List<Integer> contracts = Utils.toIntegerList(cids);

			if( "changeStatus".equals(type) ) // изменение статуса договора
			{
				changeStatus(contracts);
			}
			else if( "addTariffGroup".equals(type) ) // назначение группы тарифов
			{
				addTariffGroup(contracts); 
			}
			else if( "openTariff".equals(type) ) // открыть тариф
			{
				openTariff(contracts);
			}
			else if( "closeTariff".equals(type) ) // закрыть тариф
			{
				closeTariff(contracts);
			}
			else if( "changeTariff".equals(type) ) // смена тарифа
			{
				changeTariff(contracts);
			}
			else if( "addScript".equals(type) ) // добавление обработчика событий
			{
				addScript(contracts);
			}
			else if( "addModules".equals(type) ) // добавление модулей
			{
				addModules(contracts);
			}
			else if( "deleteModules".equals(type) ) // удаление модулей
			{
				deleteModules(contracts);
			}
			else if( "addResolvedService".equals(type) ) // добавление услуги в список разрешенных
			{
				addResolvedService(contracts);
			}
			else if( "deleteResolvedService".equals(type) ) // удаление услуги из списка разрешенных
			{
				deleteResolvedService(contracts);
			}
			else if( "breakResolvedService".equals(type) ) // разрыв периодов услуг в списке
			{
				breakResolvedService(contracts);
			}
			else if( "addContractTemplateComment".equals(type) ) // шаблон комментария
			{
				addContractTemplateComment(contracts);
			}
			else if( "addToGroup".equals(type) ) // добавление в группы
			{
				addToGroup(contracts);
			}
			else if( "deleteFromGroup".equals(type) ) // удаление из групп
			{
				deleteFromGroup(contracts);
			}
		}
	}

	/**
	 * Добавление модулей
	 * @param contracts
	 * @throws SQLException
	 */
	private void addModules(List<Integer> contracts) throws SQLException
	{
		// Every listed module is attached to every listed contract; for example 2 contracts and 3
		// modules give 6 addContractModule calls.
		String mids = getParameter("mids");

		List<Integer> modules = Utils.toIntegerList(mids);
		ModuleAndServiceManager msm = new ModuleAndServiceManager(con);
		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				for(Integer mid : modules)
				{
					if(mid != null && mid > 0)
					{
						msm.addContractModule(cid,  mid);
					}
				}
			}
		}
	}

	/**
	 * Удаление модулей
	 * @param contracts
	 * @throws SQLException
	 */
	private void deleteModules(List<Integer> contracts) throws SQLException
	{
		// Mirrors addModules, but passes the current userID to each delete call.
		String mids = getParameter("mids");

		List<Integer> modules = Utils.toIntegerList(mids);
		ModuleAndServiceManager msm = new ModuleAndServiceManager(con);
		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				for(Integer mid : modules)
				{
					if(mid != null && mid > 0)
					{
						msm.deleteContractModule(userID, cid, mid);
					}
				}
			}
		}
	}

	/**
	 * Добавление услуг в список разрешенных
	 * @param contracts
	 * @throws SQLException
	 */
	private void addResolvedService(List<Integer> contracts) throws SQLException
	{
		// Services are only added to contracts that already have the module given in "mids", and
		// only where that contract does not already hold the service.
		String sids = getParameter("sids");
		String mids = getParameter("mids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");

		List<Integer> services = Utils.toIntegerList(sids);

		PreparedStatement psInsert = null;
		PreparedStatement psSelectS = null;
		PreparedStatement psSelectM = null;
		try
		{
		// Date and comment parameters are bound once before the loop because they are the same for
		// every inserted row; only cid and sid change per row.
		psInsert = con.prepareStatement("INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");
		psSelectS = con.prepareStatement("SELECT * from contract_service where cid=? AND sid=?");
		psSelectM = con.prepareStatement("SELECT * from contract_module where cid=? AND mid=?");
		psInsert.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
		psInsert.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
		psInsert.setString(5, comment);
		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				psSelectM.setInt(1, cid);
				psInsert.setInt(1, cid);
				psSelectS.setInt(1, cid);
				// Here "mids" is parsed as one integer, unlike the list parsing used for "sids".
				psSelectM.setInt(2, Integer.valueOf(mids));
				ResultSet rs  = psSelectM.executeQuery();

				// With no matching contract_module row, the whole contract is skipped and none of
				// its services are inserted.
				if(rs.next()) // проверим наличие модулей для которых добавляем услуги
				{
					for(Integer sid : services)
					{
						if(sid != null && sid > 0)
						{
							psSelectS.setInt(2, sid);
							ResultSet rsService = psSelectS.executeQuery();
							// Existence is checked over any period, so a contract that ever had
							// the service gets no new row.
							if(!rsService.next()) // нет такой услуги
							{
								psInsert.setInt(2, sid);
								psInsert.executeUpdate();
							}
							rsService.close();
						}
					}
				}
				rs.close();
			}
		}
		}
		finally
		{
			// Closing in finally releases all three statements even when a query or insert throws
			// midway.
			if(psInsert != null) psInsert.close();
			if(psSelectS != null) psSelectS.close();
			if(psSelectM != null) psSelectM.close();
		}
	}

	/**
	 * Удаление услуг из списка разрешенных
	 * @param contracts
	 * @throws SQLException
	 */
	private void deleteResolvedService(List<Integer> contracts) throws SQLException
	{
		String sids = getParameter("sids");

		List<Integer> services = Utils.toIntegerList(sids);

		// A single statement is reused: cid is bound once per contract and sid once per service
		// before each delete.
		PreparedStatement psDelete = con.prepareStatement("DELETE FROM contract_service WHERE cid=? AND sid=?");
		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				psDelete.setInt(1, cid);
				for(Integer sid : services)
				{
					if(sid != null && sid > 0)
					{
						psDelete.setInt(2,  sid);
						psDelete.executeUpdate();
					}
				}
			}
		}
		psDelete.close();
	}
	
	/**
	 * Cuts the period date1..date2 out of the matching service records of the listed contracts.
	 * Each record is deleted and replaced by up to two new ones: one ending the day before date1
	 * and one starting the day after date2.
	 */
	private void breakResolvedService(List<Integer> contracts) throws SQLException, BGException
	{
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String sids = getParameter("sids");

		List<Integer> services = Utils.toIntegerList(sids);

		// Both dates are required and date1 must not be after date2; a one-day break with equal
		// dates is allowed.
		if (date1 == null || date2 == null || date1.after(date2))
		{
			throw new BGIllegalArgumentException();
		}
		
		if(services.size() == 0)
		{
			throw new BGException("Выберите услуги!");
		}
		
		ContractServiceManager man = new ContractServiceManager(con);
		
		// All records are collected for every contract first, so the date shifts below apply only
		// after all lookups have used the original dates.
		List<ContractService> contractServiceList = new ArrayList<ContractService>(1000);
		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				List<ContractService> list = man.getContractServiceList(cid.intValue(), services, date1, date2);
				contractServiceList.addAll(list);
			}
		}
		
		// The bounds are moved outward by one day so the kept pieces exclude the break itself; a
		// break of 10th to 20th gives a cut-off of the 9th and a restart on the 21st.
		date1.add(Calendar.DAY_OF_MONTH, -1);
		date2.add(Calendar.DAY_OF_MONTH, 1);
		
		for(ContractService s : contractServiceList)
		{
			// serv1 keeps the original end and gets the restart date; serv2 keeps the original
			// start and gets the cut-off date.
			ContractService serv1 = s.clone();
			ContractService serv2 = s.clone();
			
			// ID 0 together with the "new" mode below saves the pieces as new records rather than
			// overwriting the deleted one.
			serv1.setID(0);
			serv2.setID(0);

			serv1.setDateFrom(date2.getTime());
			serv2.setDateTo(date1.getTime());
			
			// The original record is deleted before the pieces are saved. For a service running
			// from the 1st to the 31st with a break of 10th to 20th, the saved pieces are 1st–9th
			// and 21st–31st.
			man.deleteContractService(s.getID());
			
			// An open-ended record always keeps its tail piece; for a record of 12th–15th the tail
			// would run from the 21st to the 15th and is dropped.
			if(serv1.getDateTo() == null || !serv1.getDateFrom().after(serv1.getDateTo()))
				man.updateContractService("new", serv1);
			
			// With an open start the head piece is always kept; otherwise it is dropped when it
			// would end before it starts, so a record lying wholly inside the break is only
			// deleted.
			if(serv2.getDateFrom() == null || !serv2.getDateFrom().after(serv2.getDateTo()))
				man.updateContractService("new", serv2);
		}
	}
	
	/**
	 * Sets one status, period and comment on each listed contract through ContractStatusManager,
	 * recording the acting user.
	 */
	private void changeStatus(List<Integer> contracts) throws SQLException, BGException
	{
		int newStatus = getIntParameter("status", -1);
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");
		String comment = getParameter("comment", "");

		// A status of -1 means the parameter was missing; date2 may be null, which leaves the new
		// status open-ended.
		if (newStatus < 0 || date1 == null)
		{
			throw new BGIllegalArgumentException();
		}

		ContractStatusManager statusManager = new ContractStatusManager(con);

		for (Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				ContractStatus status = new ContractStatus();
				status.setContractId(cid);
				status.setStatus(newStatus);
				status.setDateFrom(date1);
				status.setDateTo(date2);
				status.setComment(comment);

				statusManager.changeStatus(status, userID);
			}
		}
	}
	
	/**
	 * Assigns each listed tariff group to each listed contract for date1..date2. With
	 * "addOnlyMissing" set, pairs where the contract already has the group are skipped.
	 */
	private void addTariffGroup(List<Integer> contracts) throws SQLException, BGException
	{
		String tariff_groups = getParameter("tariff_groups");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");

		// When checkPeriod() returns false, the method returns without changes and without an
		// exception.
		if(!checkPeriod())
		{
			return;
		}

		List<Integer> tariffGroups = Utils.toIntegerList(tariff_groups);

		if (date1 == null)
		{
			throw new BGIllegalArgumentException();
		}

		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				for(Integer tgid : tariffGroups)
				{
					if(tgid != null && tgid > 0)
					{
						ContractTariffGroupManager manager = new ContractTariffGroupManager(con);

						boolean mustAdd = true;
						if(addOnlyMissing && manager.isExistsContractTariffGroup(cid, tgid))
						{
							mustAdd = false;
						}

						if(mustAdd)
						{
							ContractTariffGroup contractGroup = new ContractTariffGroup();
							contractGroup.setContractID(cid);
							contractGroup.setDate1(date1);
							contractGroup.setDate2(date2);
							contractGroup.setTariffGroupID(tgid);
							contractGroup.setComment(comment);
							// The "new" mode makes the manager store a new assignment instead of
							// editing an existing one.
							manager.updateContractTariffGroup("new", contractGroup);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens each listed tariff plan on each listed contract from date1 to date2, position 0, with
	 * no entity binding.
	 */
	private void openTariff(List<Integer> contracts) throws BGException
	{
		String tids = getParameter("tids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");

		if(!checkPeriod())
		{
			return;
		}

		List<Integer> tariffs = Utils.toIntegerList(tids);

		ContractTariffManager contractTariffManager = new ContractTariffManager(con);
		// The duplicate check runs only when the setup key "check.double.tariff" equals "1"; any
		// other value or absence disables it.
		boolean checkDouble = setup.get("check.double.tariff", "0").equals("1");

		if (date1 == null)
		{
			throw new BGIllegalArgumentException();
		}

		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				for(Integer tpid : tariffs)
				{
					if(tpid != null && tpid > 0)
					{
						// A pair the manager reports as a duplicate for this period is skipped
						// silently, and no event is published for it.
						if(checkDouble && contractTariffManager.checkDoubleTariffForContract(cid, tpid, date1, date2))
						{
							continue;
						}

						ContractTariff contractTariff = new ContractTariff();
						// ID -1 marks the record as new for updateContractTariff.
						contractTariff.setID(-1);
						contractTariff.setContractID(cid);
						contractTariff.setTariffPlanID(tpid);
						contractTariff.setPos(0);
						contractTariff.setDate1(date1);
						contractTariff.setDate2(date2);
						contractTariff.setComment(comment);
						contractTariff.setEntityMid(0);
						contractTariff.setEntityId(0);

						contractTariffManager.updateContractTariff(contractTariff);

						// One event is published per written tariff, so a contract given three
						// tariffs produces three events.
						BillingEventBus.publish(new TariffChangedEvent(cid));
					}
				}
			}
		}
	}

	/**
	 * Closes the listed tariff plans on each contract by setting their end to "date". Only tariff
	 * records that the manager returns for that date are considered.
	 */
	private void closeTariff(List<Integer> contracts) throws BGException
	{
		String tids = getParameter("tids");
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date")); // дата закрытия

		List<Integer> tariffs = Utils.toIntegerList(tids);

		if (date == null)
		{
			throw new BGIllegalArgumentException();
		}

		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				ContractTariffManager contractTariffManager = new ContractTariffManager(con);
				List<ContractTariff> contractTarifs = contractTariffManager.getContractTariffList(cid, date.getTime());

				for(Integer tpid : tariffs)
				{
					if(tpid != null && tpid > 0)
					{
						for(ContractTariff contractTariff : contractTarifs)
						{
							// Every record with a matching plan id is closed, so a plan present
							// twice on the date gets two updates and two events.
							if(tpid == contractTariff.getTariffPlanID())
							{
								contractTariff.setDate2(date);
								contractTariffManager.updateContractTariff(contractTariff);

								BillingEventBus.publish(new TariffChangedEvent(cid));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Смена тарифа
	 * @param contracts
	 * @throws BGException
	 */
	private void changeTariff(List<Integer> contracts) throws BGException
	{
		// tid1 is the plan to close at date1, and tid2 is the plan to open from date2 without an
		// end date.
		int tidClose = getIntParameter("tid1", -1);
		int tidOpen = getIntParameter("tid2", -1);
		Calendar dateClose = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar dateOpen = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");

		if(!checkPeriod())
		{
			return;
		}

		if (dateClose == null || dateOpen == null || tidClose <= 0 || tidOpen <= 0)
			throw new BGIllegalArgumentException();

		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				ContractTariffManager contractTariffManager = new ContractTariffManager(con);
				List<ContractTariff> contractTarifs = contractTariffManager.getContractTariffList(cid, dateClose.getTime());

				// The new tariff is created only next to a closed record: a contract without tid1
				// on dateClose gets neither change, and each matching record adds its own opened
				// copy.
				for(ContractTariff contractTariff : contractTarifs)
				{
					if(tidClose == contractTariff.getTariffPlanID())
					{
						contractTariff.setDate2(dateClose);
						contractTariffManager.updateContractTariff(contractTariff);

						ContractTariff contractTariffOpen = new ContractTariff();
						contractTariffOpen.setID(-1);
						contractTariffOpen.setContractID(cid);
						contractTariffOpen.setTariffPlanID(tidOpen);
						contractTariffOpen.setPos(0);
						contractTariffOpen.setDate1(dateOpen);
						contractTariffOpen.setDate2(null);
						contractTariffOpen.setComment(comment);
						contractTariffOpen.setEntityMid(0);
						contractTariffOpen.setEntityId(0);

						contractTariffManager.updateContractTariff(contractTariffOpen);

						BillingEventBus.publish(new TariffChangedEvent(cid));
					}
				}
			}
		}
	}

	/**
	 * Групповая установка шаблона для комментария
	 * @param contracts
	 * @throws SQLException
	 */
	private void addContractTemplateComment(List<Integer> contracts) throws SQLException
	{
		// A template id of 0 or below, including the default -1 for a missing parameter, leaves
		// every contract unchanged and queues no task.
		int templateId = getIntParameter("templateId", -1);
		if(templateId > 0)
		{
			String query = "UPDATE contract SET title_pattern_id=? WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			for(Integer cid : contracts)
			{
				ps.setInt(1, templateId);
				ps.setInt(2, cid);
				ps.executeUpdate();
			}
			ps.close();

			// обновление комментариев по шаблону
			new RunTaskDataManager(con).addTask(new CommentUpdater(templateId));
		}
	}

	/**
	 * Добавление обработчика событий
	 * @param contracts
	 * @throws BGException
	 */
	private void addScript(List<Integer> contracts) throws BGException
	{
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");
		// -1 is the default for a missing "script" parameter and is rejected below.
		int scriptId = getIntParameter("script", -1);
		
		if(!checkPeriod())
		{
			return;
		}

		if (date1 == null || scriptId == -1)
		{
			throw new BGIllegalArgumentException();
		}

		ContractScriptManager manager = new ContractScriptManager(con);

		for(Integer cid : contracts)
		{
			if(cid != null && cid > 0)
			{
				boolean mustAdd = true;
				// With "addOnlyMissing" set, a contract that already has this script in any record
				// is skipped.
				if(addOnlyMissing && manager.getContractScriptByScriptID(cid, scriptId) != null)
				{
					mustAdd = false;
				}

				if(mustAdd)
				{
					ContractScript contractScript = new ContractScript();
					contractScript.setContractID(cid);
					contractScript.setScriptID(scriptId);
					contractScript.setDate1(date1);
					contractScript.setDate2(date2);
					contractScript.setComment(comment);

					manager.updateContractScript("new", contractScript);
				}
			}
		}
	}

	/**
	 * Добавление в группы
	 * @param contracts
	 * @throws SQLException
	 */
	private void addToGroup(List<Integer> contracts) throws SQLException
	{
		// The OR adds the group bits to the contract's existing mask without clearing any other
		// bits.
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|? WHERE id=?");

		long gr = calcMids(Utils.toIntegerList(getParameter("mids")));
		// An empty or invalid group list gives a mask of 0, so no rows are updated and the
		// statement is closed unused.
		if(gr > 0L)
		{
			for(Integer cid : contracts)
			{
				if(cid != null && cid > 0)
				{
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();
				}
			}
		}
		ps.close();
	}

	/**
	 * Удаление из групп
	 * @param contracts
	 * @throws SQLException
	 */
	private void deleteFromGroup(List<Integer> contracts) throws SQLException
	{
		// AND with the inverted mask clears only the listed group bits; for example a mask of 13
		// with groups 0 and 2 becomes 8.
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~? WHERE id=?");

		long gr = calcMids(Utils.toIntegerList(getParameter("mids")));

		if(gr > 0L)
		{
			for(Integer cid : contracts)
			{
				if(cid != null && cid > 0)
				{
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();
				}
			}
		}
		ps.close();
	}

	// битовая маска групп по их номерам
	private long calcMids(List<Integer> groups)
	{
		long gr = 0L;
		for(Integer mid : groups)
		{
			if(mid != null && mid > -1)
				gr |= 1L << mid;
		}
		return gr;
	}
}
