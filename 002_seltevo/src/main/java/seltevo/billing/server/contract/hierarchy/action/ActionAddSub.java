/*
 * Links one contract under another as a sub-contract, using the request parameters super, sub and
 * sub_mode. Both ids must be positive and different. A ContractAddingSubEvent is then sent through
 * EventProcessor so listeners can refuse the link. ContractManager.addSub writes the link only if
 * no listener set an error.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.common.Utils;

public class ActionAddSub extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int superId = getIntParameter("super", 0);
		int subId = getIntParameter("sub", 0);
		int subMode = getIntParameter("sub_mode", 0);

		// A missing parameter defaults to 0, so an absent id ends up here and throws
		// BGIllegalArgumentException.
		if (superId > 0 && subId > 0) {
			if (superId == subId) {
				throw new BGException("Договор не может совпадать с субдоговором!");
			}
			ContractManager contractManager = new ContractManager(con);

			ContractAddingSubEvent event = new ContractAddingSubEvent(userID, contractManager.getContractById(superId), contractManager.getContractById(subId));
			// The event goes out before addSub, so an error set by a listener stops the link from
			// ever being written.
			EventProcessor.getInstance().request(event);
			if (Utils.notBlankString(event.getError())) {
				throw new BGMessageException("Ошибка добавления субдоговора: " + event.getError());
			}

			// addSub reports failure as a non-blank string rather than an exception, and that
			// string is rethrown as a BGException.
			String error = contractManager.addSub(superId, subId, subMode);
			if (notBlankString(error)) {
				throw new BGException(error);
			}
		} else {
			throw new BGIllegalArgumentException();
		}
	}
}
