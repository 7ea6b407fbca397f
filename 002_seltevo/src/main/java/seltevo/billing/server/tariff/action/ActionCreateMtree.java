/*
 * Adds a module subtree for mid to a tariff tree when none exists yet, then raises a personal
 * tariff tree update event for that tree.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionCreateMtree extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int treeId = getIntParameter("tree", -1);
		int parentTreeId = getIntParameter("parent_tree", -1);

		// tree and the inherited mid must be positive, while parent_tree may be 0; an existing
		// subtree is reported as an error rather than ignored.
		if (treeId <= 0 || mid <= 0 || parentTreeId < 0) {
			throw new BGIllegalArgumentException();
		}

		TariffTreeBuilder ttb = new TariffTreeBuilder(con);

		if (!ttb.checkMtree(treeId, mid)) {
			ttb.createMtree(treeId, mid, parentTreeId);

			ttb.createPersonalTariffTreeUpdateEvent(userID, -1, -1, treeId);
		} else {
			throw new BGException("Поддерево для данного модуля уже существует в дереве!");
		}
	}
}
