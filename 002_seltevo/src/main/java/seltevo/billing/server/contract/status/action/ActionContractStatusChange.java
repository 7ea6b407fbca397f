/*
 * Sets a new status for the contract in cid over a period from date1 to an optional date2. It
 * validates the request parameters and the period. When date checking is enabled for this action,
 * it also rejects dates that fall in a closed period. It then passes a ContractStatus to
 * ContractStatusManager.changeStatus along with the acting user.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Установка нового статуса договора
 */
public class ActionContractStatusChange extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The check below accepts status codes from 0 upward. A missing "status" gives -1 and is
        // rejected.
        int newStatus = getIntParameter("status", -1);
        final Date date1 = getDateParameter("date1");
        final Date date2 = getDateParameter("date2");
        String comment = getParameter("comment", "");

        // A positive contract id, a non-negative status and a start date are all required. date2
        // may be null, and a null date2 is passed on as the status's end date.
        if (cid > 0 && newStatus >= 0 && date1 != null)
        {
            // указан конечный период, но он указан неправильно
            // в такой ситуации ничего не выполняем
            if (!checkPeriod(date1, date2))
                return;

            // заполняем объект
            ContractStatus status = new ContractStatus();
            // A ContractStatus is built from the already validated request values.
            status.setContractId(cid);
            status.setStatus(newStatus);
            status.setFromDate(date1);
            status.setToDate(date2);
            status.setComment(comment);

            // проверяем, не попадает ли новый статус под закрытый период
            if (isDateCheckingEnabled("ActionContractStatusChange") && (
                    !checkDatesByClosedDate( null, date1) ||
                            !checkDatesByClosedDate( null, date2)))
                throw new BGException("Устанавливаемый статус пересекается с закрытым периодом!");

            // The closed-period check above runs before this manager is created. A status that
            // overlaps a closed period therefore throws without touching the status records.
            ContractStatusManager statusManager = new ContractStatusManager( con);
            // changeStatus receives status.clone() rather than the local object, together with
            // userID from the base action.
            statusManager.changeStatus( status.clone(), userID);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
