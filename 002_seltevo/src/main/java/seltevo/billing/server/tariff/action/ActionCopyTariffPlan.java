/*
 * Copies a tariff plan together with its tree. It copies the plan through TariffPlanManager,
 * inserts a fresh root tariff_tree row and links it to the copy. Then, for each module subtree of
 * the source tree, it inserts a copy under the new tree and copies that subtree's nodes, with
 * parent ids remapped to the copied nodes. It ends with getTariffPlan for the new plan id.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TariffPlan;
import seltevo.billing.server.tariff.bean.TariffPlanManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Действие копирует тарифный план и данные дерева тарифного плана переданного в параметре.
 */
public class ActionCopyTariffPlan extends ActionBase {
	@Override
	public void doAction() throws BGException, SQLException {
		int tpid = getIntParameter("tpid", -1);
		// Only a negative or missing tpid is rejected here; an unknown plan is caught by the null
		// check below.
		if (tpid < 0) {
			throw new BGIllegalArgumentException();
		}

		TariffPlanManager tpManager = new TariffPlanManager(con);
		TariffPlan tp = tpManager.getTariffPlan(tpid);

		if (tp == null) {
			throw new BGException("Не найден тариф для копирования.");
		}

		int copyTpId = tpManager.copyTariffPlan(tp);
		int treeId = tpManager.getTariffPlanTreeId(tpid);
		String query = "INSERT INTO tariff_tree SET parent_tree=0";
		PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		ps.executeUpdate();
		int copyTreeId = ServerUtils.lastInsertId(ps);

		ps.close();

		query = "INSERT INTO tariff_tree_link ( tpid, tree_id ) VALUES ( ?, ? )";
		ps = con.prepareStatement(query);
		ps.setInt(1, copyTpId);
		ps.setInt(2, copyTreeId);
		ps.executeUpdate();
		ps.close();
		query = "SELECT * FROM module_tariff_tree WHERE tree_id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, treeId);

		ResultSet rs = ps.executeQuery();

		String copyModuleTariffTreeQuery = "INSERT INTO module_tariff_tree (mid, tree_id, parent_tree, lm) VALUES ( ?, ?, ?, ? )";
		PreparedStatement psModuleTariffTree = con.prepareStatement(copyModuleTariffTreeQuery, Statement.RETURN_GENERATED_KEYS);

		// Parameters 2 and 4 are the same for every copied subtree, so they are set once, and JDBC
		// keeps them across executions while 1 and 3 change per row. lm is one timestamp for the
		// whole copy.
		psModuleTariffTree.setInt(2, copyTreeId);
		psModuleTariffTree.setLong(4, System.currentTimeMillis());

		// Nodes come ordered by parent_node. A parent copied later in this loop is remapped after
		// the loop.
		String selectNodeQuery = "SELECT * FROM mtree_node WHERE mtree_id=? ORDER BY parent_node";
		PreparedStatement psSelectNode = con.prepareStatement(selectNodeQuery);
		ResultSet nodesRS = null;
		// linkNodeIds maps source node ids to copied ids and is shared by all subtrees of the
		// plan, so a parent copied under an earlier subtree is found too.
		Map<Integer, Integer> linkNodeIds = new HashMap<Integer, Integer>();

		while (rs.next()) {
			psModuleTariffTree.setInt(1, rs.getInt("mid"));
			// parent_tree is taken from the source row as it is.
			psModuleTariffTree.setInt(3, rs.getInt("parent_tree"));
			psModuleTariffTree.executeUpdate();
			int newMTreeId = ServerUtils.lastInsertId(psModuleTariffTree);

			int mtreeId = rs.getInt("id");
			psSelectNode.setInt(1, mtreeId);
			nodesRS = psSelectNode.executeQuery();
			String insertNodeQuery = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
			PreparedStatement psInsertNode = con.prepareStatement(insertNodeQuery, Statement.RETURN_GENERATED_KEYS);

			psInsertNode.setInt(2, newMTreeId);
			// pendingParents maps a copied node to the source id of a parent that had not yet been
			// copied when the node was inserted.
			Map<Integer, Integer> pendingParents = new HashMap<Integer, Integer>();

			while (nodesRS.next()) {
				if (nodesRS.getInt("parent_node") == 0) {
					psInsertNode.setInt(1, 0);
				} else {
					// Example: if source node 12 was copied as 40, a child of 12 gets parent 40. A
					// parent not yet in the map keeps its original id until it is remapped after the loop.
					if (linkNodeIds.get(nodesRS.getInt("parent_node")) != null) {
						psInsertNode.setInt(1, linkNodeIds.get(nodesRS.getInt("parent_node")));
					} else {
						psInsertNode.setInt(1, nodesRS.getInt("parent_node"));
					}
				}

				psInsertNode.setString(3, nodesRS.getString("type"));
				psInsertNode.setString(4, nodesRS.getString("data"));
				psInsertNode.setInt(5, nodesRS.getInt("pos"));
				psInsertNode.executeUpdate();

				int nodeId = nodesRS.getInt("id");
				int copyNodeId = ServerUtils.lastInsertId(psInsertNode);
				linkNodeIds.put(nodeId, copyNodeId);
				int parentNode = nodesRS.getInt("parent_node");
				// Example: source nodes 5 (parent 0), 3 (parent 5) and 7 (parent 3) arrive as 5,
				// 7, 3; 7 is inserted with parent 3 and queued, and 3 is copied after it.
				if (parentNode != 0 && parentNode != nodeId && !linkNodeIds.containsKey(parentNode)) {
					pendingParents.put(copyNodeId, parentNode);
				}
			}

			PreparedStatement psUpdateParent = con.prepareStatement("UPDATE mtree_node SET parent_node=? WHERE id=?");
			for (Map.Entry<Integer, Integer> pending : pendingParents.entrySet()) {
				// A queued parent that was never copied leaves its child with the source parent
				// id.
				Integer copyParentId = linkNodeIds.get(pending.getValue());
				if (copyParentId != null) {
					psUpdateParent.setInt(1, copyParentId);
					psUpdateParent.setInt(2, pending.getKey());
					psUpdateParent.executeUpdate();
				}
			}
			psUpdateParent.close();

			psInsertNode.close();
		}

		psModuleTariffTree.close();
		psSelectNode.close();
		ps.close();
		rs.close();

		getTariffPlan(copyTpId);
	}
}
