/*
 * Looks up the title of the tariff plan linked to the parent tree of a module tariff tree entry.
 * It returns that title, prefixed with a label, in the ref attribute of the response root.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о дереве
 *
 */
public class ActionMtreeInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int id = getIntParameter("id", -1);
        // Ids that are zero, negative or absent (default -1) are rejected with an argument
        // exception before any query runs.
        if (id <= 0)
            throw new BGIllegalArgumentException();

        String query =
            "SELECT tariff_plan.title "
            + "FROM module_tariff_tree INNER JOIN tariff_tree_link ON module_tariff_tree.parent_tree=tariff_tree_link.tree_id "
            + "INNER JOIN tariff_plan ON tariff_tree_link.tpid=tariff_plan.id "
            + "WHERE module_tariff_tree.id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first joined row is used; with no row, no ref attribute is set.
            if (rs.next())
                rootNode.setAttribute("ref", "Тарифный план '" + rs.getString(1) + "'");
            rs.close();
        } finally {
            ps.close();
        }
    }
}
