package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

/**
 * Writes the contract balance for the period given by getPeriod, through the inherited balance.
 */
public class ActionContractBalance extends ActionContractBalanceBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		balance(getPeriod());
	}
}
