/*
 * Sets or removes an integer-type contract parameter. The value text is parsed to an Integer, and
 * a value that fails to parse, including a missing one, deletes the stored parameter. No
 * before-change event is raised; only the comment update and the changed event follow the write.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateParameterType8 extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int cid = getIntParameter("cid", -1);
		int pid = getIntParameter("pid", -1);
		String valueString = getParameter("value", null);

		if (cid != -1 && pid != -1) {
			Integer value = null;
			try {
				// Any parse failure is swallowed and leaves value null. So "42" stores 42, while
				// "" or "4.2" delete the parameter.
				value = new Integer(valueString);
			} catch (Exception e) {
			}

			ContractParameterManager contractParameterManager = new ContractParameterManager(con);
			if (value != null) {
				contractParameterManager.setIntegerParam(cid, pid, value, userID);
			} else {
				contractParameterManager.deleteIntegerParam(cid, pid, userID);
			}

			// Передадим управление подсистеме шаблонов комментариев
			(new CommentPatternManager(con)).updateContractComment(cid);

			// The event carries null when the parameter was deleted.
			EventProcessor.getProcessor().addEvent(new ContractParamChangedEvent(userID, cid, pid, value));
		} else {
			throw new BGIllegalArgumentException();
		}
	}
}
