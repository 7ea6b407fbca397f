package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Reports how many limit move tasks a contract has, and whether limit updates are rejected
 * according to the setup key reject.limit.update.
 */
public class ActionCheckContractLimitUpdate extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int cid = getIntParameter("cid", -1);
		if (cid < 0) {
			return;
		}

		Element tasks = createElement(rootNode, "tasks");

		LimitManager lm = new LimitManager(con);

		int size = lm.getContractMoveTasks(cid).size();
		// The amount is the size of the list returned by getContractMoveTasks.
		tasks.setAttribute("amount", "" + size);

		String reject = setup.get("reject.limit.update", "0");
		// Any setup value other than "0", for example "yes", sets reject to "1".
		if ("0".equals(reject)) {
			tasks.setAttribute("reject", "0");
		} else {
			tasks.setAttribute("reject", "1");
		}
		
	}
}
