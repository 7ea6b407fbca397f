/*
 * Serves a contract's status page. doAction first runs the change or cancel requested by the
 * "command" parameter, then writes the status history, the current status, any allowed change
 * dates, a suggested date and a "canchange" code under rootNode for the view. A change only moves
 * a contract between active and suspended. A cancel writes the contract's current status from now,
 * replacing planned future entries. Both actions save through ContractStatusManager.changeStatus
 * after an optional closed-period check, and both need a positive cid.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.status.action.base.ActionBase;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetContractStatusChangeDatesEvent;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractStatus
	extends ActionBase
{
    /**
     * Codes sent to the view as "canchange": 1 means the event returned an empty date list, 2
     * means the current status is neither active nor suspended, 3 means a change may be made, and
     * 4 or 5 mean a future status exists and cancelling it is allowed or denied.
     */
    private final static int CANCHANGE_DISABLED = 1;
    private final static int CANCHANGE_DISABLED_BADSTATUS = 2;
    private final static int CANCHANGE_DO = 3;
    private final static int CANCHANGE_CANCEL_ALLOW = 4;
    private final static int CANCHANGE_CANCEL_DENY = 5;

	@Override
	public void doAction() throws SQLException, BGException
	{
		if (cid <= 0)
			throw new BGIllegalArgumentException();

		// Commands run before rendering, so the listing below already shows a status saved in this
		// request; an error message set by a command does not stop the rendering.
		if ("Change".equals(getParameter("command")))
		{
			ActionContractStatusChangeDoAction();
		}

		if ("Cancel".equals(getParameter("command")))
		{
			ActionContractStatusCancelAction();
		}

		Element table = createElement(rootNode, "statuses");

        final ContractStatusManager statusManager = new ContractStatusManager(con);
        // Stays null when there is no future entry; any future entry that is not active or
        // suspended makes it false.
        Boolean canCancel = null;

        for(ContractStatus status : statusManager.getStatusList(cid))
        {
            Element row = createElement(table, "status");
            row.setAttribute("period", TimeUtils.formatPeriod(status.getFromDate(), status.getToDate()));
            row.setAttribute("status", ContractStatus.statusToString(status.getStatus()));
            row.setAttribute("comment", status.getComment());

            // Entries starting after now are future ones. Example: a future suspended entry
            // followed by a future closed one gives true, then false. A closed one first gives
            // false, and the null check keeps it false.
            if(TimeUtils.dateBefore(new Date(), status.getFromDate()))
            {
                row.setAttribute("future", "1");

                if(status.getStatus() != ContractStatus.STATUS_ACTIVE && status.getStatus() != ContractStatus.STATUS_SUSPENDED)
                    canCancel = false;

                if(canCancel == null)
                    canCancel = true;
            }
        }

		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractByID(cid);

		int statusint = contract.getStatus();
		rootNode.setAttribute("statusstr", ContractStatus.statusToString(statusint));
		rootNode.setAttribute("statusint", String.valueOf(statusint));

		Integer canchange = null;

		// Event handlers may supply the dates a change may take. A null list leaves the change
		// open, while an empty list gives code 1.
		final GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent(userID, cid, statusint, new Date());
		EventProcessor.getProcessor().processEvent(con, dateListEvent);
		if(dateListEvent.getDateList() != null)
		{
			if(!dateListEvent.getDateList().isEmpty())
			{
				final Element dateListEl = createElement(rootNode, "date_list");
				for (Date date : dateListEvent.getDateList())
				{
					final Element item = createElement(dateListEl, "item");
					item.setAttribute("value", TimeUtils.format(date, "dd.MM.yyyy"));
				}
			}
			else
				canchange = CANCHANGE_DISABLED;

		}

        // если контракт в недопустимом статусе
        if(statusint != ContractStatus.STATUS_ACTIVE && statusint != ContractStatus.STATUS_SUSPENDED)
            canchange = CANCHANGE_DISABLED_BADSTATUS;

        Element date = createElement(rootNode, "date");

        // The suggested date is today, or tomorrow for an active contract, matching the suspension
        // rule in ActionContractStatusChangeDoAction; the month gets +1 because Calendar months
        // start at 0.
        Calendar now = Calendar.getInstance();
        if(statusint == ContractStatus.STATUS_ACTIVE) {
            //если текущий статус - активен, то день перехода на приостановку = +1 к текущему дню
            now.add(Calendar.DATE, 1);
        }

        date.setAttribute("day", String.valueOf(now.get(Calendar.DATE)));
        date.setAttribute("month", String.valueOf(now.get(Calendar.MONTH)+1));
        date.setAttribute("year", String.valueOf(now.get(Calendar.YEAR)));

        // Codes 1 and 2 outrank the cancel codes, and 2 replaces 1 because it is set later; 3 is
        // used only when nothing else applied.
        if(canchange == null && canCancel != null)
            canchange = canCancel ? CANCHANGE_CANCEL_ALLOW : CANCHANGE_CANCEL_DENY;
        
		if(canchange == null)
		    canchange = CANCHANGE_DO;
        
		rootNode.setAttribute("canchange", String.valueOf(canchange));
	}


	/**
	 * Takes the start date from "from_date", or else from the day/month/year parameters. It then
	 * validates the transition and the date, and saves an entry with no end date.
	 */
	public void ActionContractStatusChangeDoAction() throws SQLException, BGException
	{
		int newStatus = getIntParameter("status", -1);

		Date date2 = null;
		String comment = "Изменено пользователем";
		Date date1 =null;
	    date1 = getDateParameter("from_date");
	    
	    if(date1== null){
	    	
	    	int day = getIntParameter("day", 0);
	    	int month = getIntParameter("month", 0);
	    	int year = getIntParameter("year", 0);
	    	
	    	 // All three parts must be positive or the date stays null; Calendar is lenient by
	    	 // default, so day 32 of month 1 becomes 1 February.
	    	 if(day > 0 && month > 0 && year >0 ){
	    		Calendar dateCal = Calendar.getInstance();
	    		dateCal.set(year, month-1, day);
	    		date1 = dateCal.getTime();	    		
	    	 }	    	
	    }

		// A missing "status" gives -1 and fails here, like a missing contract id.
		if (cid <= 0 || newStatus < 0)
			throw new BGIllegalArgumentException();

        if(date1 == null) {
    		setWebErrorMessage("не задана дата");
    		return;            
        }

		if (!checkPeriod(date1, date2))
			return;    


	    ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractByID(cid);

		// Only active to suspended and suspended to active are accepted; every other pair,
		// including a status to itself, is refused.
		if(!(
	    		(contract.getStatus() == ContractStatus.STATUS_ACTIVE && newStatus == ContractStatus.STATUS_SUSPENDED) ||
	    		(contract.getStatus() == ContractStatus.STATUS_SUSPENDED && newStatus == ContractStatus.STATUS_ACTIVE)
	    	))
	    {
	        setWebErrorMessage("нельзя менять статус кроме 'активен' <-> 'приостановлен'");
	        return;
	    }
	    
		// день перехода на приостановку должен быть не раньше завтра
	    if(newStatus == ContractStatus.STATUS_SUSPENDED && TimeUtils.dateBeforeOrEq(date1, new Date()))
	    {
	        // dateBeforeOrEq makes today fail too, so the earliest suspension is tomorrow.
	        setWebErrorMessage("нельзя приостановить раньше, чем завтра");
	        return;
	    }

	    // Activation today passes, and only earlier dates are refused.
	    if(newStatus == ContractStatus.STATUS_ACTIVE && TimeUtils.dateBefore(date1, new Date()))
	    {
	        setWebErrorMessage("не нужно активировать раньше, чем сегодня");
	        return;
	    }

		ContractStatus status = new ContractStatus();

		status.setContractId(cid);
		status.setStatus(newStatus);
		status.setFromDate(date1);
		status.setToDate(date2);
		status.setComment(comment);


		/**
		 * Проверка закрытого периода
		 */
		
		
		if(isDateCheckingEnabled("ActionContractStatus"))
		{
			// Both dates are checked against the closed period; date2 is null here because the
			// entry has no end.
			if(!checkDatesByClosedDate(null, date1) || !checkDatesByClosedDate(null, date2))
			{
				setWebErrorMessage("Устанавливаемый статус пересекается с закрытым периодом!");
				return;
			}
		}
        // сохранение статуса
        final ContractStatusManager statusManager = new ContractStatusManager(con);
        // A clone is saved, with -1 as the second argument.
        statusManager.changeStatus(status.clone(), Integer.valueOf(-1));
	}

	/**
	 * Cancels only when at least one future entry exists and every future entry is active or
	 * suspended. The first other future entry ends the method with an error.
	 */
	public void ActionContractStatusCancelAction() throws SQLException, BGException
    {
        boolean canCancel = false;

        final ContractStatusManager statusManager = new ContractStatusManager(con);

        for(ContractStatus status : statusManager.getStatusList(cid))
        {
            if(TimeUtils.dateBefore(new Date(), status.getFromDate()))
            {
                if(status.getStatus() != ContractStatus.STATUS_ACTIVE && status.getStatus() != ContractStatus.STATUS_SUSPENDED)
                {
	        		setWebErrorMessage("запланировано изменение статуса на что-либо отличное от 'активен' или 'приостановлен'");
	        		return;              
                }
                else
                   canCancel = true;       
            }
        }

        if(!canCancel)
        {
            setWebErrorMessage("нечего отменять");
            return;         
        }

        ContractManager contractManager = new ContractManager(con);
        final Contract contract = contractManager.getContractByID(cid);

        // The contract's current status is re-written from now with no end date, so the planned
        // future change is replaced.
        final int newStatus = contract.getStatus();

        Date date1 = new Date();
        Date date2 = null;
        String comment = "Изменено пользователем (отмена смены статуса)";

		ContractStatus status = new ContractStatus();

		status.setContractId(cid);
		status.setStatus(newStatus);
		status.setFromDate(date1);
		status.setToDate(date2);
		status.setComment(comment);

		/**
		 * Проверка закрытого периода
		 */

		if(isDateCheckingEnabled("ActionContractStatus"))
		{
			// Same closed-period check as the change action; date1 is the current moment.
			if(!checkDatesByClosedDate(null, date1) || !checkDatesByClosedDate(null, date2))
			{
				setWebErrorMessage("Устанавливаемый статус пересекается с закрытым периодом!");
				return;
			}
		}

        statusManager.changeStatus(status.clone(), Integer.valueOf(-1));
    }
}
