/*
 * Adds the module subtree items of a tariff tree to rootNode through
 * TariffTreeBuilder.addMTreeItems.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

public class ActionGetMtree extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int tree_id = getIntParameter("tree_id", -1);
		int mid = getIntParameter("mid", -1);

		// Both ids come from the request and must be positive; otherwise nothing is added.
		if (tree_id <= 0 || mid <= 0) {
			return;
		}

		new TariffTreeBuilder(con).addMTreeItems(tree_id, mid, rootNode, true, 0);
	}
}
