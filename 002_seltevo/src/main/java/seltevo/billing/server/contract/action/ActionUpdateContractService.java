/*
 * Adds or updates a service period on a contract, with id defaulting to "new". It then adds a
 * ServiceUpdateEvent and publishes a ServicesChangedEvent for the contract. A non-positive sid or
 * cid, or a period that checkPeriod rejects, ends the action silently. When closed-date checking
 * is on, the start and end dates are each checked against the closed period together with the
 * stored dates of an edited record.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ServicesChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.ServiceUpdateEvent;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.common.Utils;

public class ActionUpdateContractService extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id", "new");
        int sid = getIntParameter("sid", -1);
        int cid = getIntParameter("cid", -1);
        Date dateFrom = getDateParameter("date1", null);
        Date dateTo = getDateParameter("date2", null);

        if (sid <= 0 || cid <= 0 || !checkPeriod(dateFrom, dateTo))
            return;

        ContractServiceManager manager = new ContractServiceManager(con);

        if (isDateCheckingEnabled("ActionUpdateContractService"))
        {
            Date olddate1 = null;
            Date olddate2 = null;

            // Only a positive parsed id loads the stored record. Otherwise both old dates stay
            // null for the check.
            if (Utils.parseInt(id) > 0)
            {
                ContractService old = manager.getContractServiceByID(Utils.parseInt(id));
                olddate1 = old.getDateFrom();
                olddate2 = old.getDateTo();
            }
            // Start and end are checked separately, each with its own previous value, and a
            // failure of either throws.
            if (!checkDatesByClosedDate(olddate1, dateFrom) || !checkDatesByClosedDate(olddate2, dateTo))
            {
                throw new BGException("Установленный период пересекается с закрытым периодом!");
            }
        }

        ContractService contractService = new ContractService();
        contractService.setContractID(cid);
        contractService.setServiceID(sid);
        contractService.setDateFrom(dateFrom);
        contractService.setDateTo(dateTo);
        contractService.setComment(getParameter("comment", ""));

        // The string id reaches the manager unchanged, so both "new" and a numeric id are passed
        // through.
        manager.updateContractService(id, contractService);

        if (contractService != null)
        {
            // This uses addEvent, whereas the payment action calls processEvent with the
            // connection.
            EventProcessor.getProcessor().addEvent(new ServiceUpdateEvent(userID, contractService));
            BillingEventBus.publish(new ServicesChangedEvent(cid));
        }
    }
}
