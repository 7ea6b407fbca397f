/*
 * Deletes a tariff plan together with its tree. It refuses when any contract_tariff row still
 * references the plan or no linked tree is found. The tree goes first, then the link, then the
 * plan row.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteTariffPlan extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int c = 0;
		int treeId = 0;
		int tpid = getIntParameter("tpid", -1);
		// A missing or negative tpid returns quietly, unlike the other errors here.
		if (tpid < 0) {
			return;
		}

		String query = "SELECT count(*) as c FROM contract_tariff WHERE tpid=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, tpid);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			c = rs.getInt(1);
		}
		rs.close();
		ps.close();

		if (c > 0) {
			throw new BGException("Тарифный план не может быть удален, так как есть договора ссылающиеся на него. Удалите сначала их.");
		}

		query = "SELECT tree_id FROM tariff_tree_link WHERE tpid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, tpid);
		rs = ps.executeQuery();

		// Only the first linked tree is used; treeId stays 0 when there is none and then fails the
		// check below.
		if (rs.next()) {
			treeId = rs.getInt(1);
		}
		ps.close();

		if (treeId <= 0) {
			throw new BGException("Не найдено дерево тарифа!");
		}

		TariffTreeBuilder ttb = new TariffTreeBuilder(con);
		String error = ttb.deleteTree(treeId);

		// A deleteTree error stops the action before the link and plan rows are deleted.
		if (notBlankString(error)) {
			throw new BGException(error);
		}

		query = "DELETE FROM tariff_tree_link WHERE tpid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, tpid);
		ps.executeUpdate();
		ps.close();

		query = "DELETE FROM tariff_plan WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, tpid);
		ps.executeUpdate();
		ps.close();
	}
}
