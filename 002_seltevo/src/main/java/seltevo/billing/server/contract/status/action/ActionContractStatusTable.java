/*
 * Lists the status periods of the contract in cid as rows of a table/data XML tree under rootNode.
 * It reads them from ContractStatusManager.getStatusList.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Возвращает таблицу со списком статусов.
 */
public class ActionContractStatusTable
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

        ContractStatusManager statusManager = new ContractStatusManager(con);
        // Each status gives a row with its id, its period formatted from the from and to dates,
        // the status name from statusToString and its comment. An empty list leaves the data
        // element without rows.
        for(ContractStatus status : statusManager.getStatusList(cid)){
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(status.getId()));
            row.setAttribute("period", TimeUtils.formatPeriod(status.getFromDate(), status.getToDate()));
            row.setAttribute("status", ContractStatus.statusToString(status.getStatus()));
            row.setAttribute("comment", status.getComment());
        }
    }
}
