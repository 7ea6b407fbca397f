/*
 * Adds or updates a tariff group period on a contract through ContractTariffGroupManager, with id
 * "new" marking an addition. checkPeriod() must pass first, and then id, a non-negative
 * tariff_group and date1 are required. When closed-date checking is on for this action, the new
 * start and end dates are converted from Calendar to Date. Each is then checked against the closed
 * period together with the stored date of an edited record, and a failure throws.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateContractTariffGroup extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        int tariffGroup = getIntParameter("tariff_group", -1);
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");

        if (!checkPeriod())
        {
            return;
        }

        if (id == null || tariffGroup < 0 || date1 == null)
        {
            throw new BGIllegalArgumentException();
        }

        ContractTariffGroupManager manager = new ContractTariffGroupManager(con);
        if (isDateCheckingEnabled("ActionUpdateContractTariffGroup"))
        {
            Date olddate1 = null;
            Date olddate2 = null;
            // Any id other than "new" is parsed and loaded, and its dates become the old values
            // for the check.
            if (!"new".equals(id))
            {
                ContractTariffGroup old = manager.getContractTariffGroupByID(Utils.parseInt(id));

                olddate1 = TimeUtils.convertCalendarToDate(old.getDate1());
                olddate2 = TimeUtils.convertCalendarToDate(old.getDate2());
            }

            // Start and end dates are checked separately, each with its own previous value.
            if (!checkDatesByClosedDate(olddate1, TimeUtils.convertCalendarToDate(date1)) || !checkDatesByClosedDate(olddate2, TimeUtils.convertCalendarToDate(date2)))
            {
                throw new BGException("Устанавливаемый период группы тарифов пересекается с закрытым");
            }
        }

        ContractTariffGroup contractGroup = new ContractTariffGroup();
        // cid is the inherited field, because the request's cid is not read in this method.
        contractGroup.setContractID(cid);
        contractGroup.setDate1(date1);
        contractGroup.setDate2(date2);
        contractGroup.setTariffGroupID(tariffGroup);
        contractGroup.setComment(comment);

        manager.updateContractTariffGroup(id, contractGroup);
    }
}
