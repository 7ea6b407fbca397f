/*
 * Deletes the module subtree for mid from a tariff tree and raises a personal tariff tree update
 * event for that tree.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeleteMtree extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int treeId = getIntParameter("tree", -1);

		if (treeId <= 0 || mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		TariffTreeBuilder ttb = new TariffTreeBuilder(con);
		String error = ttb.deleteMtree(treeId, mid);

		// deleteMtree reports failure as returned text; any non-blank text aborts before the event
		// is raised.
		if (Utils.notBlankString(error)) {
			throw new BGException(error);
		}

		ttb.createPersonalTariffTreeUpdateEvent(userID, -1, -1, treeId);
	}
}
