/*
 * Creates a tariff plan with a default title, gives it a new empty tariff tree, links the two and
 * ends with getTariffPlan for the new plan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionAddTariffPlan extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		String query;
		PreparedStatement ps;

		int used = getIntParameter("used", 0);

		//Создаем пустой тариф
		query = "INSERT INTO tariff_plan ( title, actual ) values ( 'New tariff plan', ? )";
		ps = con.prepareStatement(query);
		// actual takes the used parameter, which is 0 when absent.
		ps.setInt(1, used);
		ps.executeUpdate();
		// The new plan id is read here because the link insert below needs it for tpid.
		int tpId = ServerUtils.lastInsertId(con);
		ps.close();

		//Создаем пустое дерево для созданного тарифа
		int treeId = new TariffTreeBuilder(con).createTree();
		query = "INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (?, ?)";
		ps = con.prepareStatement(query);
		ps.setInt(1, tpId);
		ps.setInt(2, treeId);
		ps.executeUpdate();
		ps.close();
		getTariffPlan(tpId);
	}
}
