/*
 * Detaches the contract given by cid through ContractManager.freeContract. A non-positive cid is
 * rejected first, and any non-blank error string returned becomes a BGException.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFreeContract extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		if (cid <= 0) {
			throw new BGIllegalArgumentException();
		}

		String error = new ContractManager(con).freeContract(cid);
		if (notBlankString(error)) {
			throw new BGException(error);
		}
	}
}
