/*
 * Lists a contract's payments for the requested period by delegating to balancePayments of the
 * balance base class.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

/**
 * Список платежей
 */
public class ActionContractPayments
    extends ActionContractBalanceBase
{
    @Override
    public void doAction()
        throws SQLException, BGException 
    {
	balancePayments(getPeriod());
    }
}
