/*
 * Adds or edits a contract's tariff plan entry, where id 0 means a new entry. It then publishes a
 * TariffChangedEvent and adds a ContractTariffUpdateEvent marked as an add or an edit. Arguments
 * are validated before checkPeriod(), which can end the action silently. With closed-date checking
 * on, the start and end dates are checked against the closed period. Switching an existing entry
 * to another plan also checks its old start against the current date.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.script.bean.event.ContractTariffUpdateEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractTariffPlan extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {

        int id = getIntParameter("id", 0);
        int cid = getIntParameter("cid", -1);
        int tpid = getIntParameter("tpid", -1);
        int pos = getIntParameter("pos", 0);
        int entityMid = getIntParameter("entityMid", 0);
        int entityId = getIntParameter("entityId", 0);
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment");


        // Only -1 counts as missing for cid and tpid, and id must be 0 or positive.
        if (id < 0 || cid == -1 || tpid == -1)
        {
            throw new BGIllegalArgumentException();
        }
        // isAdd is captured before the save, so the event reports whether the request was an
        // addition whatever the manager does to the entry.
        boolean isAdd = id == 0;

        if (!checkPeriod())
        {
            return;
        }

        ContractTariffManager contractTariffManager = new ContractTariffManager(con);

        ContractTariff contractTariff = new ContractTariff();
        contractTariff.setID(id);
        contractTariff.setContractID(cid);
        contractTariff.setTariffPlanID(tpid);
        contractTariff.setPos(pos);
        contractTariff.setDate1(date1);
        contractTariff.setDate2(date2);
        contractTariff.setComment(comment);
        contractTariff.setEntityMid(entityMid);
        contractTariff.setEntityId(entityId);

        if (isDateCheckingEnabled("ActionUpdateContractTariffPlan"))
        {
            // The lookup is made even for id 0. A null result leaves both old dates null.
            ContractTariff old = contractTariffManager.getContractTariffByID(id);

            Date olddate1 = null;
            Date olddate2 = null;

            if (old != null)
            {
                olddate1 = TimeUtils.convertCalendarToDate(old.getDate1());
                olddate2 = TimeUtils.convertCalendarToDate(old.getDate2());
            }

            if (!checkDatesByClosedDate(olddate1, TimeUtils.convertCalendarToDate(date1)) || !checkDatesByClosedDate(olddate2, TimeUtils.convertCalendarToDate(date2)))
            {
                throw new BGException("Период тарифа пересекается с закрытым периодом!");
            }

            // When an existing entry moves to a different plan, the check also runs with the old
            // start date and today's date, and a false result throws.
            if (old != null && contractTariff.getTariffPlanID() != old.getTariffPlanID())
            {
                if (!checkDatesByClosedDate(olddate1, new Date()))
                    throw new BGException("Период тарифа пересекается с закрытым периодом!");
            }
        }

        // The entry is written only after every check has passed. Any exception thrown above skips
        // this save and both events that follow.
        contractTariffManager.updateContractTariff(contractTariff);

        BillingEventBus.publish(new TariffChangedEvent(cid));

        EventProcessor.getProcessor().addEvent(new ContractTariffUpdateEvent(this.userID, cid, contractTariff, isAdd));
    }
}
