/*
 * Handles a web request in which a contract holder changes a tariff plan within one of the
 * contract's tariff groups or cancels a pending change, and then renders the contract's tariff
 * history. doAction loads the contract's current groups and all tariff plans into fields, acts on
 * the command and step parameters, and afterwards reloads contract and personal tariffs so the
 * output reflects any write. A change takes two requests: step 0 records the chosen tariff and
 * returns step 1 for confirmation, and the next request performs the change. Both the change and
 * the cancel first offer the work to a script event and edit contract tariff rows directly only
 * when no handler marks the event processed. setDataForXslt builds an XML history tree and
 * setDataToRequest fills a list of maps; each offers the group's other tariffs and the allowed
 * change dates.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.script.bean.event.CancelTariffEvent;
import seltevo.billing.server.script.bean.event.ChangeTariffByTaskEvent;
import seltevo.billing.server.script.bean.event.ContractTariffDeleteEvent;
import seltevo.billing.server.script.bean.event.ContractTariffUpdateEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetChangeTariffDatesEvent;
import seltevo.billing.server.tariff.bean.TariffPlan;
import seltevo.billing.server.tariff.bean.TariffPlanManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Sorter;

public class ActionChangeTariff extends ActionBase
{
	/**
	 * Created in doAction and used again by setDataForXslt and setDataToRequest, so both depend on
	 * doAction having set it.
	 */
	private TariffPlanManager tariffManager = null;
	/**
	 * Groups the contract belongs to on the current day, keyed by group id. It starts as an empty
	 * map so lookups still work when the contract has no groups. changeTariff accepts only a group
	 * found here, and findGroup searches only these groups.
	 */
	private Map<Integer, TariffGroup> groupSet = null;
	/**
	 * Every tariff plan by id, used to validate the target tariff and to resolve titles while
	 * rendering.
	 */
	private Map<Integer, TariffPlan> tariffMap = null;

	/**
	 * Filled at the end of doAction, after any change or cancel, so the rendered history includes
	 * rows written during this request.
	 */
	private List<ContractTariff> contractTariffList = null;
	private List<PersonalTariff> personalTariffList = null;

	/**
	 * State of the two-request change dialog: 0 means choosing a tariff and 1 means awaiting
	 * confirmation. It is echoed to the page as the step attribute.
	 */
	private int step = 0;
	/**
	 * Parsed request parameters are kept as fields because the rendering methods read toTariffId
	 * and step. The value -1 marks an absent choice.
	 */
	int groupId = -1;
	int toTariffId = -1;
	String toTariffTitle = null;

	@Override
	public void doAction() throws SQLException, BGException
	{
		ContractTariffManager contractTariffManager = new ContractTariffManager(con);
		TariffGroupManager tariffGroupManager = new TariffGroupManager(con);
		tariffManager = new TariffPlanManager(con);
		ContractTariffGroupManager ctgm = new ContractTariffGroupManager(con);

		// Only groups active for the contract today count. With no groups the map stays empty, and
		// every change attempt fails with a group-not-found error.
		List<Integer> contractGroups = ctgm.getContractTariffGroupIds(cid, new Date());
		groupSet = new HashMap<Integer, TariffGroup>();
		if (contractGroups.size() > 0)
		{
			groupSet = tariffGroupManager.getTariffGroupMap(Utils.listToString(contractGroups));
		}
		tariffMap = tariffManager.getTariffPlanMap();

		// Any failure inside, including a BaseException thrown after the dataMap error is written,
		// becomes an error element on the XML root. Rendering still continues below.
		try
		{
			groupId = getIntParameter("tariff_group", -1);
			toTariffId = getIntParameter("to_tariff", -1);
			step = getIntParameter("step", 0);
			String command = getParameter("command", "");

			// An unknown or empty command performs no action and only renders the history.
			if ("change".equals(command))
			{
				// First request: it only checks that a tariff was picked and fetches the tariff's
				// title for the confirmation page. Nothing is written.
				if (step == 0)
				{
					if (toTariffId == -1)
					{
						// The dataMap gets an English message for the request-based view, while
						// the exception carries the text that becomes the XML error element.
						this.dataMap.put("error", "The tariff has not been chosen");
						throw new BaseException("Не был выбран тариф");
					}
					TariffPlan plan = tariffManager.getTariffPlan(toTariffId);
					if (plan != null)
					{
						toTariffTitle = plan.getTitle();
					}
					step = 1;
				}
				else
				{
					// Any nonzero step performs the change. If changeTariff throws, the reset
					// below is skipped and step keeps the submitted value, so the page stays on
					// confirmation.
					changeTariff(contractTariffManager);
					step = 0;
				}
			}
			else if ("cancel".equals(command))
			{
				cancelChangeTariif(contractTariffManager);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			Element error = createElement(rootNode, "error");
			stringToLines(error, e.getMessage());
		}

		// The cast chooses the Date overload of getContractTariffList. The lists are read after
		// the try block so that they include rows written or deleted above.
		contractTariffList = contractTariffManager.getContractTariffList(cid, (Date) null);
		personalTariffList = new PersonalTariffManager(con).getPersonalTariffList(cid);
		setData();
	}

	/**
	 * Отмена смены тарифа.
	 * @param contractTariffManager
	 * @throws BaseException
	 */
	private void cancelChangeTariif(ContractTariffManager contractTariffManager) throws BaseException
	{
		// The row to cancel comes from the request, so the checks below confirm that it exists,
		// belongs to this contract, has not started yet and records which row it replaced.
		int contractTariffId = getIntParameter("contractTariffId", -1);
		ContractTariff contractTariff = contractTariffManager.getContractTariffByID(contractTariffId);
		if (contractTariff == null)
		{
			this.dataMap.put("error", "Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")");
			throw new BaseException("Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")");
		}
		if (contractTariff.getContractID() != cid)
		{
			this.dataMap.put("error", "Это не ваш тариф");
			throw new BaseException("Это не ваш тариф");
		}
		// Cancelling is allowed only while the current time is before the row's start date. Once
		// the start date has arrived, the request is rejected.
		if (!TimeUtils.dateBefore(new GregorianCalendar(), contractTariff.getDate1()))
		{
			this.dataMap.put("error", "Тариф уже начал действовать");
			throw new BaseException("Тариф уже начал действовать");
		}
		// Only a positive replaced-from id points to an earlier row that can be restored.
		// changeTariff sets this link on the rows it creates.
		if (contractTariff.getReplacedFromContractTariffId() <= 0)
		{
			this.dataMap.put("error", "Нет информации на что отменять");
			throw new BaseException("Нет информации на что отменять");
		}
		ContractTariff contractTariffPrevious = contractTariffManager.getContractTariffByID(contractTariff.getReplacedFromContractTariffId());
		if (contractTariffPrevious == null)
		{
			this.dataMap.put("error", "Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
			throw new BaseException("Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
		}

		// The event is processed at once on this connection. A handler can report an error or a
		// message, and can mark the event processed to take over the database work.
		CancelTariffEvent event = new CancelTariffEvent(userID, cid, contractTariff, contractTariffPrevious);
		EventProcessor.getProcessor().processEvent(con, event);
		if (notBlankString(event.getError()))
		{
			Element error = createElement(rootNode, "error");
			stringToLines(error, event.getError());
			this.dataMap.put("error", event.getError());
		}
		if (notBlankString(event.getMessage()))
		{
			Element message = createElement(rootNode, "message");
			stringToLines(message, event.getMessage());
			this.dataMap.put("message", event.getMessage());
		}
		// Default undo when no handler processed the event: clearing the end date reopens the
		// replaced row, and deleting the pending row removes the replacement.
		if (!event.isProcessed())
		{
			contractTariffPrevious.setDate2(null);
			contractTariffManager.updateContractTariff(contractTariffPrevious);
			contractTariffManager.deleteContractTariff(contractTariff.getID());
		}

		// The bus notification and both queued events are sent even when a handler processed the
		// event or reported an error.
		BillingEventBus.publish(new TariffChangedEvent(cid));

		EventProcessor.getProcessor().addEvent(new ContractTariffUpdateEvent(userID, cid, contractTariffPrevious, false));
		EventProcessor.getProcessor().addEvent(new ContractTariffDeleteEvent(userID, cid, contractTariff.getID()));
	}

	private void changeTariff(ContractTariffManager contractTariffManager) throws BaseException
	{
		// Parsed first but checked for null only after the tariff and group checks, so those
		// errors take priority when several inputs are bad.
		Calendar fromDate = TimeUtils.convertDateToCalendar(getDateParameter("from_date"));
		if (toTariffId == -1)
		{
			this.dataMap.put("error", "The tariff has not been chosen");
			throw new BaseException("Не был выбран тариф");
		}
		TariffPlan toTariff = tariffMap.get(toTariffId);
		if (toTariff == null)
		{
			this.dataMap.put("error", "Not found tariff with id=" + toTariffId);
			throw new BaseException("Not found tariff with id=" + toTariffId);
		}
		if (!toTariff.isUsed())
		{
			this.dataMap.put("error", "Tariff not using");
			throw new BaseException("Tariff not using");
		}
		// groupSet holds only the contract's current groups, so a group id from the request
		// outside them is rejected.
		TariffGroup tariffGroup = groupSet.get(groupId);
		if (tariffGroup == null)
		{
			this.dataMap.put("error", "Not found tariff group with id=" + groupId);
			throw new BaseException("Not found tariff group with id=" + groupId);
		}
		if (!tariffGroupGetPlanIdList(tariffGroup).contains(toTariffId))
		{
			this.dataMap.put("error", "Tariff not in group");
			throw new BaseException("Tariff not in group");
		}
		Calendar now = new GregorianCalendar();

		TariffGroupTariff tariffGroupTariff = getTariffGroupTariff(tariffGroup, toTariffId);

		// The tariff's membership in the group has its own validity window. The change is refused
		// unless today falls inside that window, whatever fromDate is.
		if (!TimeUtils.dateInRange(now.getTime(), tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2()))
		{
			this.dataMap.put("error", "Tariff period in group invalid");
			throw new BaseException("Tariff period  in group invalid");
		}

		if (fromDate == null)
		{
			this.dataMap.put("error", "From date not defined");
			throw new BaseException("From date not defined");
		}

		// The row being replaced is the open-ended row of this group that is active on fromDate;
		// see getFromTariff.
		ContractTariff fromContractTariff = getFromTariff(contractTariffManager, fromDate, tariffGroup);
		if (fromContractTariff == null)
		{
			this.dataMap.put("error", "Not found current tariff from this group");
			throw new BaseException("Not found current tariff from this group");
		}

		// A handler may return an explicit list of allowed dates. A null list keeps the group's
		// transfer-mode rule.
		GetChangeTariffDatesEvent dateListEvent = new GetChangeTariffDatesEvent(userID, cid, tariffGroup, new Date(), fromContractTariff.getTariffPlanID(), toTariffId);
		EventProcessor.getProcessor().processEvent(con, dateListEvent);

		// Transfer modes as this expression checks them: 1 allows any date, 4 only a date after
		// the current time, 3 only the 1st of a month and 2 only a Monday. Any other mode allows
		// nothing. For example, in mode 3 a fromDate on the 15th is refused and one on the 1st is
		// accepted.
		int transferMode = tariffGroup.getTransferMode();
		boolean changeAllow = transferMode == 1
				|| (transferMode == 4 && TimeUtils.dateBefore(new GregorianCalendar(), fromDate))
				|| (transferMode == 3 && fromDate.get(Calendar.DAY_OF_MONTH) == 1)
				|| (transferMode == 2 && fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
		// A supplied list replaces the mode rule entirely. The change is allowed only when
		// fromDate matches one of the listed dates by day, and an empty list refuses every date.
		if (dateListEvent.getDateList() != null)
		{
			changeAllow = false;
			Iterator iterator = dateListEvent.getDateList().iterator();
			while (iterator.hasNext())
			{
				Date date = (Date) iterator.next();
				changeAllow = TimeUtils.dateEqual(fromDate, TimeUtils.convertDateToCalendar(date));
				if (changeAllow)
					break;
			}
		}
		// A refused date goes only to the log. No error is put in the dataMap or the XML, so the
		// user sees no error.
		if (changeAllow)
		{
			ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent(userID, cid, tariffGroup, fromContractTariff, toTariff, fromDate.getTime());
			EventProcessor.getProcessor().processEvent(con, event);
			if (notBlankString(event.getError()))
			{
				Element error = createElement(rootNode, "error");
				stringToLines(error, event.getError());
				this.dataMap.put("error", event.getError());
			}
			if (notBlankString(event.getMessage()))
			{
				Element message = createElement(rootNode, "message");
				stringToLines(message, event.getMessage());
				this.dataMap.put("message", event.getMessage());
			}
			ContractTariff newTariff = null;
			// Default change when no handler processed the event: the old row ends the day before
			// fromDate and a new row starts on fromDate, so the two rows do not overlap.
			if (!event.isProcessed() && fromContractTariff != null)
			{
				fromContractTariff.setDate2(TimeUtils.getPrevDay(fromDate));
				// The old row was active on fromDate, so this happens when fromDate is its start
				// day. For example, a row starting on the 10th with fromDate on the 10th would end
				// on the 9th, so the row is deleted instead of updated.
				if (TimeUtils.dateBefore(fromContractTariff.getDate2(), fromContractTariff.getDate1()))
				{
					contractTariffManager.deleteContractTariff(fromContractTariff.getID());
				}
				else
				{
					contractTariffManager.updateContractTariff(fromContractTariff);
				}
				newTariff = new ContractTariff();
				newTariff.setContractID(cid);
				newTariff.setDate1(fromDate);
				newTariff.setComment("Смена тарифа через Web");
				// The position comes from the group. The replaced-from link is what later lets
				// cancelChangeTariif restore the old row and lets the history mark this row as
				// cancellable.
				newTariff.setPos(tariffGroup.getPos());
				newTariff.setTariffPlanID(toTariffId);
				newTariff.setReplacedFromContractTariffId(fromContractTariff.getID());
				// updateContractTariff is also used to store this newly built row.
				contractTariffManager.updateContractTariff(newTariff);
			}

			BillingEventBus.publish(new TariffChangedEvent(cid));

			// Only the default path has a new row to announce. When a handler processed the event,
			// no update event is queued here.
			if (newTariff != null)
			{
				EventProcessor.getProcessor().addEvent(new ContractTariffUpdateEvent(userID, cid, newTariff, false));
			}
		}
		else
		{
			log.error("Change tariff not allow from date " + TimeUtils.formatDate(fromDate));
		}
	}

	/**
	 * Scans the tariffs active on fromDate for the first one whose plan belongs to the given
	 * group, skipping rows already on the target plan. For example, a contract already on the
	 * target plan finds nothing and gets the not-found error. Groups are compared by reference,
	 * which works because both sides come from groupSet. A matching row that has an end date
	 * throws, and no match returns null.
	 */
	private ContractTariff getFromTariff(ContractTariffManager contractTariffManager, Calendar fromDate, TariffGroup tariffGroup) throws BaseException
	{
		ContractTariff fromContractTariff = null;
		List<ContractTariff> onDateTariffList = contractTariffManager.getContractTariffList(cid, fromDate.getTime());
		for (ContractTariff contractTariff : onDateTariffList)
		{
			TariffGroup group = findGroup(contractTariff.getTariffPlanID());

			if (group == tariffGroup && contractTariff.getTariffPlanID() != toTariffId)
			{
				if (contractTariff.getDate2() != null)
				{
					this.dataMap.put("error", "Contract already have not closed tariff from this group");
					throw new BaseException("Contract already have not closed tariff from this group");
				}
				fromContractTariff = contractTariff;
				break;
			}
		}
		return fromContractTariff;
	}

	/**
	 * Returns the first group in groupSet whose plan list contains the plan, or null. If a plan
	 * belongs to several of the contract's groups, the result depends on the map's iteration
	 * order.
	 */
	private TariffGroup findGroup(int tariffPlanID)
	{
		TariffGroup group = null;
		for (TariffGroup tg : groupSet.values())
		{
			if (tariffGroupGetPlanIdList(tg).contains(tariffPlanID))
			{
				group = tg;
				break;
			}
		}
		return group;
	}

	/**
	 * Builds a new list of plan ids on every call. The list is empty when the group has no plan
	 * list.
	 */
	private List<Integer> tariffGroupGetPlanIdList(TariffGroup tariffGroup)
	{
		List<Integer> result = new ArrayList<Integer>();
		List<TariffGroupTariff> listTGT = tariffGroup.getPlanList();

		if (listTGT != null)
		{
			for (TariffGroupTariff tariffGroupTariff : listTGT)
			{
				result.add(tariffGroupTariff.getId());
			}
			return result;
		}
		else
			return result;
	}

	/**
	 * Returns the group's entry for the plan, which carries the membership validity dates. It
	 * throws when the plan list is null or lacks the id.
	 */
	private static TariffGroupTariff getTariffGroupTariff(TariffGroup tariffGroup, int tariffId) throws BaseException
	{
		List<TariffGroupTariff> listTGT = tariffGroup.getPlanList();

		if (listTGT != null)
		{
			Iterator iterator = listTGT.iterator();
			while (iterator.hasNext())
			{
				TariffGroupTariff tariffGroupTariff = (TariffGroupTariff)iterator.next();
				if (tariffGroupTariff.getId() == tariffId)
					return tariffGroupTariff;
			}
		}

		throw new BaseException("no tariff-id=" + tariffId + "in tariff group");
	}

	@Override
	protected void setDataForXslt()
	{
		// Root attributes carry the dialog state from doAction so the page can show the
		// confirmation step.
		Element history = createElement(rootNode, "history");
		rootNode.setAttribute("step", String.valueOf(step));
		rootNode.setAttribute("to_tariff_title", toTariffTitle);
		rootNode.setAttribute("to_tariff", String.valueOf(toTariffId));

		// Merges contract and personal tariff rows into one sequence, using each row's start date
		// as the sort key.
		Sorter<ContractTariff, PersonalTariff, Calendar> sorter = new Sorter<ContractTariff, PersonalTariff, Calendar>(contractTariffList, personalTariffList, true) {
			@Override
			public Calendar getFirstValue(ContractTariff o)
			{
				return o.getDate1();
			}

			@Override
			public Calendar getSecondValue(PersonalTariff t)
			{
				return t.getDate1();
			}
		};

		while (sorter.hasNext())
		{
			Element row = createElement(history, "row");
			Calendar date1 = null;
			Calendar date2 = null;
			String title = null;
			String type = null;
			Object next = sorter.getNext();
			// Personal tariffs are marked type 1 and use their own title. Contract tariffs are
			// type 0 and get their title later from tariffMap.
			if (next instanceof PersonalTariff)
			{
				date1 = ((PersonalTariff) next).getDate1();
				date2 = ((PersonalTariff) next).getDate2();
				title = ((PersonalTariff) next).getTitle();
				type = "1";
			}
			else if (next instanceof ContractTariff)
			{
				date1 = ((ContractTariff) next).getDate1();
				date2 = ((ContractTariff) next).getDate2();
				type = "0";
			}
			row.setAttribute("type", type);
			row.setAttribute("tariff", title);
			row.setAttribute("date1", TimeUtils.format(date1, "dd.MM.yyyy"));
			row.setAttribute("date2", TimeUtils.format(date2, "dd.MM.yyyy"));
			Calendar now = new GregorianCalendar();
			// A row is active when it has started by now and either has no end or ends on or after
			// now. For example, a row that ended yesterday is inactive.
			boolean active = TimeUtils.dateBeforeOrEq(date1, now) && (date2 == null || TimeUtils.dateBeforeOrEq(now, date2));
			row.setAttribute("active", active ? "1" : "0");
			// Personal rows get only the common attributes above.
			if (next instanceof PersonalTariff)
			{
				continue;
			}
			ContractTariff contractPlan = (ContractTariff)next;

			row.setAttribute("comment", contractPlan.getComment());
			// Applies the same replaced-from and not-yet-started checks that cancelChangeTariif
			// enforces.
			boolean canCancel = contractPlan.getReplacedFromContractTariffId() > 0 && TimeUtils.dateBefore(now, contractPlan.getDate1());
			row.setAttribute("canCancel", canCancel ? "1" : "0");
			row.setAttribute("contractTariffId", String.valueOf(contractPlan.getID()));
			row.setAttribute("tariffId", String.valueOf(contractPlan.getTariffPlanID()));
			if (canCancel)
			{
				// The previous tariff's title is optional. Any failure in the lookup, including a
				// missing row, is logged and the row is emitted without it.
				try
				{
					ContractTariffManager contractTariffManager = new ContractTariffManager(con);
					ContractTariff ct = contractTariffManager.getContractTariffByID(contractPlan.getReplacedFromContractTariffId());
					TariffPlan previousTariff = tariffManager.getTariffPlan(ct.getTariffPlanID());
					row.setAttribute("previousTariffTitle", previousTariff.getTitle());
				}
				catch (Exception e)
				{
					log.error("error", e);
				}
			}

			int tariffPlanID = contractPlan.getTariffPlanID();
			TariffPlan plan = tariffMap.get(tariffPlanID);
			if (plan != null)
			{
				row.setAttribute("tariff", plan.getTitle());

				// Change options are offered only for an open-ended row that has already started,
				// not for closed or pending rows.
				if (contractPlan.getDate2() == null && (contractPlan.getDate1() == null || !TimeUtils.dateBefore(now, contractPlan.getDate1())))
				{
					TariffGroup group = findGroup(tariffPlanID);

					if (group != null)
					{
						int transferMode = group.getTransferMode();
						List<TariffPlan> changeTariffList = new ArrayList<TariffPlan>();
						List<java.util.Date> changeTariffDate = new ArrayList<java.util.Date>();

						List<TariffGroupTariff> tariffList = group.getPlanList();
						// Candidates are the group's other plans that are in use and whose
						// membership covers today, matching the checks changeTariff applies.
						for (TariffGroupTariff tariffGroupTariff : tariffList)
						{
							TariffPlan toPlan = tariffMap.get(tariffGroupTariff.getId());
							if (plan.getID() != toPlan.getID() && toPlan.isUsed() && TimeUtils.dateInRange(now.getTime(), tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2()))
							{
								changeTariffList.add(toPlan);
							}
						}
						if (changeTariffList.size() != 0)
						{
							// Dates are computed only on the confirmation step, and only for the
							// group that holds both the current and the chosen tariff. Other rows,
							// and step 0, get an empty date list.
							if (step == 1 && tariffGroupGetPlanIdList(group).contains(contractPlan.getTariffPlanID()) && tariffGroupGetPlanIdList(group).contains(toTariffId))
							{
								rootNode.setAttribute("from_tariff", String.valueOf(contractPlan.getTariffPlanID()));
								GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(userID, cid, group, new Date(), contractPlan.getTariffPlanID(), toTariffId);
								EventProcessor.getProcessor().processEvent(con, event);
								if (event.getDateList() == null)
								{
									// Without a handler list, the first offered date depends on
									// the mode: 1 starts today, 4 tomorrow, 2 the Monday of the
									// following week, and any other mode the 1st of next month.
									// Changing now here affects only this row, because now is
									// created anew for each row.
									if (transferMode != 1)
									{
										if (transferMode == 4)
										{
											now.add(Calendar.DAY_OF_YEAR, 1);
										}
										else if (transferMode == 2)
										{
											now.add(Calendar.WEEK_OF_YEAR, 1);
											now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
										}
										else
										{
											now.add(Calendar.MONTH, 1);
											now.set(Calendar.DAY_OF_MONTH, 1);
										}
									}
									// Dates are generated from that first date, stepping by a day,
									// a week or a month by mode, while they fall before the first
									// date plus the group's days-forward count. For example, mode
									// 2 with 14 days forward yields two Mondays, because the third
									// Monday equals the limit and the comparison is strict.
									Calendar limitDate = (Calendar) now.clone();
									limitDate.add(Calendar.DAY_OF_YEAR, group.getDaysForward());
									while (now.before(limitDate))
									{
										changeTariffDate.add(now.getTime());
										if (transferMode == 1 || transferMode == 4)
										{
											now.add(Calendar.DAY_OF_YEAR, 1);
										}
										else if (transferMode == 2)
										{
											now.add(Calendar.WEEK_OF_YEAR, 1);
										}
										else
										{
											now.add(Calendar.MONTH, 1);
										}
									}
								}
								else
								{
									changeTariffDate = event.getDateList();
								}
								// On the confirmation step, an empty date list drops the group,
								// tariff list and date list from this row entirely.
								if (changeTariffDate.size() == 0)
								{
									continue;
								}
							}
							// Writes the group id, the candidate tariffs and the dates under this
							// row. The date list stays empty outside the confirmation step.
							row.setAttribute("group", String.valueOf(group.getId()));
							Element tariffListEl = createElement(row, "tariff_list");
							for (TariffPlan tariff : changeTariffList)
							{
								Element item = createElement(tariffListEl, "item");
								item.setAttribute("id", String.valueOf(tariff.getID()));
								item.setAttribute("title", tariff.getTitle());
							}

							Element dateListEl = createElement(row, "date_list");
							for (java.util.Date date : changeTariffDate)
							{
								Element item = createElement(dateListEl, "item");
								item.setAttribute("value", TimeUtils.format(date, "dd.MM.yyyy"));
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void setDataToRequest()
	{
		// Builds per-row change data like setDataForXslt, but for contract tariffs only and as
		// maps stored under the dataMap key tariffList.
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		for(ContractTariff contractPlan: contractTariffList)
		{
			// The map is added to the list before it is filled, so a row skipped by the continue
			// below still appears, just without group, tariff_list and date_list.
			Map<String, Object> tarifPlanMap = new HashMap<String, Object>();
			list.add(tarifPlanMap);
			tarifPlanMap.put("date1", TimeUtils.format(contractPlan.getDate1(), "dd.MM.yyyy"));
			tarifPlanMap.put("date2", TimeUtils.format(contractPlan.getDate2(), "dd.MM.yyyy"));
			Calendar now = new GregorianCalendar();
			boolean active = TimeUtils.dateBeforeOrEq(contractPlan.getDate1(), now) && (contractPlan.getDate2() == null || TimeUtils.dateBeforeOrEq(now, contractPlan.getDate2()));
			tarifPlanMap.put("active", active ? "1" : "0");
			tarifPlanMap.put("comment", contractPlan.getComment());

			int tariffPlanID = contractPlan.getTariffPlanID();
			TariffPlan plan = tariffMap.get(tariffPlanID);
			if (plan != null)
			{
				tarifPlanMap.put("tariff", plan.getTitle());

				if (contractPlan.getDate2() == null && (contractPlan.getDate1() == null || !TimeUtils.dateBefore(now, contractPlan.getDate1())))
				{
					TariffGroup group = findGroup(tariffPlanID);
					if (group != null)
					{
						int transferMode = group.getTransferMode();
						List<TariffPlan> changeTariffList = new ArrayList<TariffPlan>();
						List<java.util.Date> changeTariffDate = new ArrayList<java.util.Date>();

						// Unlike setDataForXslt, candidates are loaded through tariffManager and
						// are not filtered by the group's membership dates.
						List<TariffPlan> tariffList = tariffManager.getTariffPlanList(Utils.listToString(tariffGroupGetPlanIdList(group)));

						for (TariffPlan toPlan : tariffList)
						{
							if (plan.getID() != toPlan.getID() && toPlan.isUsed())
							{
								changeTariffList.add(toPlan);
							}
						}
						if (changeTariffList.size() != 0)
						{
							// Here the dates event is raised for every eligible row on any step,
							// with toTariffId as parsed. That value is -1 when no tariff was
							// chosen.
							GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(userID, cid, group, new Date(), contractPlan.getTariffPlanID(), toTariffId);
							EventProcessor.getProcessor().processEvent(con, event);
							// Same date generation as in setDataForXslt: a mode-dependent first
							// date, then steps of a day, week or month up to the group's
							// days-forward limit. For example, mode 1 with 3 days forward gives
							// today and the next two days.
							if (event.getDateList() == null)
							{
								if (transferMode != 1)
								{
									if (transferMode == 4)
									{
										now.add(Calendar.DAY_OF_YEAR, 1);
									}
									else if (transferMode == 2)
									{
										now.add(Calendar.WEEK_OF_YEAR, 1);
										now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
									}
									else
									{
										now.add(Calendar.MONTH, 1);
										now.set(Calendar.DAY_OF_MONTH, 1);
									}
								}
								Calendar limitDate = (Calendar) now.clone();
								limitDate.add(Calendar.DAY_OF_YEAR, group.getDaysForward());
								while (now.before(limitDate))
								{
									changeTariffDate.add(now.getTime());
									if (transferMode == 1 || transferMode == 4)
									{
										now.add(Calendar.DAY_OF_YEAR, 1);
									}
									else if (transferMode == 2)
									{
										now.add(Calendar.WEEK_OF_YEAR, 1);
									}
									else
									{
										now.add(Calendar.MONTH, 1);
									}
								}
							}
							else
							{
								changeTariffDate = event.getDateList();
							}
							if (changeTariffDate.size() == 0)
							{
								continue;
							}

							tarifPlanMap.put("group", String.valueOf(group.getId()));
							tarifPlanMap.put("tariff_list", changeTariffList);
							// Stores the Date objects themselves rather than formatted strings,
							// unlike date1 and date2 above.
							tarifPlanMap.put("date_list", changeTariffDate);
						}
					}
				}
			}
		}
		dataMap.put("tariffList", list);
	}
}
