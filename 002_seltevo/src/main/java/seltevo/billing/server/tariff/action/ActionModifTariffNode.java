/*
 * Dispatches one edit of a module tariff tree node to TariffTreeBuilder on the action's
 * connection, then records a tree update event for the current user. The command parameter chooses
 * the edit. Each command checks its own required parameters, and a command that fails its checks,
 * or matches no branch, changes nothing but still reaches the event step.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

/**
 * Действие для операций построения дерева мегатарифов
 *
 */
public class ActionModifTariffNode extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        String command = getParameter("command");

        if (command != null) {

            // Missing numeric parameters read as -1, so the id > 0 and similar checks below reject
            // them.
            int id = getIntParameter("id", -1);
            int parent = getIntParameter("parent", -1);
            int mtree_id = getIntParameter("mtree_id", -1);
            String type = getParameter("type");
            String data = getParameter("data");

            TariffTreeBuilder ttb = new TariffTreeBuilder(con);

            if (command.equals("delete") && id > 0) {
                ttb.deleteMtreeNode(id);
            }
            else if (command.equals("create") && type != null && parent >= 0 && mtree_id > 0) {
                // The new node's id is returned to the client in the root element's id attribute.
                int node_id = ttb.createMtreeNode(mtree_id, parent, type);
                rootNode.setAttribute("id", String.valueOf(node_id));
            }
            else if (command.equals("update") && data != null && id > 0) {
                ttb.updateMtreeNode(id, data);
            }
            else if (command.equals("setpos") && id > 0) {
                int pos = getIntParameter("pos", -1);
                if (pos >= 0)
                    ttb.setNodePos(id, pos);
            }
            else if (command.equals("change_parent")) {
                int value = getIntParameter("value", -1);
                if (id > 0 && value > 0)
                    ttb.changeParent(id, value);
            }
            
            // Runs for every non-null command, even one that matched no branch; id and mtree_id
            // pass as read, so either may be -1 when not supplied.
            ttb.createPersonalTariffTreeUpdateEvent(userID, id, mtree_id, -1);
        }
    }
}
