/*
 * Returns the change history of the contract in cid as a table/data XML tree under rootNode. It
 * reads the log entries from ContractStatusManager. Each entry becomes one row with its period,
 * the time of the change, the status name, the comment and the user's name.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusLog;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Журнал изменений статуса договора.
 */
public class ActionContractStatusLog
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The contract id must be positive; otherwise the action throws before any element is
        // added to rootNode.
        if (cid <= 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        ContractStatusManager manager  = new ContractStatusManager(con);
        // The rows follow the order of the list returned by getLogList, because the loop adds them
        // without sorting.
        List<ContractStatusLog> logs = manager.getLogList(cid);
        for(ContractStatusLog log : logs){
            Element row = createElement(data, "row");
            // The period comes from the entry's date1 and date2, joined by TimeUtils.formatPeriod.
            row.setAttribute("period", TimeUtils.formatPeriod(log.getDate1(), log.getDate2()));
            // Unlike the period, the change moment is formatted down to the second with the
            // "dd.MM.yyyy HH:mm:ss" pattern.
            row.setAttribute("date", TimeUtils.format(log.getDate(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("status", ContractStatus.statusToString(log.getStatus()));
            // The user name is looked up in UserMap twice, once for the null test and once for the
            // name. When no user is found, the row shows "?????".
            row.setAttribute("comment", log.getComment());
            // A change made by the server itself (user 0, e.g. at the contract's creation) has no user.
            row.setAttribute("user", UserMap.getUser(log.getUserId()) != null ? UserMap.getUser(log.getUserId()).getName() : "?????");
        }
    }
}
