package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

/**
 * Writes the account balance for the period given by getPeriod, through the inherited
 * balanceAccount.
 */
public class ActionContractAccounts extends ActionContractBalanceBase {

	@Override
	public void doAction() throws SQLException, BGException {
		balanceAccount(getPeriod());
	}

}
