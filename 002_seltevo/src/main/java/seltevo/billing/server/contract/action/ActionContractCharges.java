/*
 * Writes the contract's charges for the requested period by handing getPeriod() to the inherited
 * balanceCharges.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

public class ActionContractCharges extends ActionContractBalanceBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        balanceCharges( getPeriod() );
    }
}
