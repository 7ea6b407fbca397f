package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Clears the stored history of one contract parameter through ContractParameterManager.
 */
public class ActionClearParameterHistory extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int cid = getIntParameter("cid", -1);
		int pid = getIntParameter("pid", -1);
		int pt = getIntParameter("pt", -1);

		// Contract and parameter ids must both be positive. The type pt is not checked, so it is
		// passed on as -1 when absent.
		if (cid <= 0 || pid <= 0) {
			throw new BGIllegalArgumentException();
		}

		new ContractParameterManager(con).clearParameterHistory(cid, pid, pt);
	}

}
