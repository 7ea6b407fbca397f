/*
 * Closes a contract at the date given in value by delegating to ContractManager.closeContract,
 * passing setup, mid and the acting user.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Закрытие договора
 *
 */
public class ActionUpdateContractDate2 extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        Date date = getDateParameter("value");

        // An absent or non-positive id is rejected before the manager is created. The date is
        // passed on without a check here.
        if (id <= 0)
            throw new BGIllegalArgumentException();

        ContractManager cm = new ContractManager(con);

        cm.closeContract(setup, id, mid, userID, date);
    }
}
