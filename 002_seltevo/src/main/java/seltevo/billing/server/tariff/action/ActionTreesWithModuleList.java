/*
 * Lists the tariff trees that use the module given by the inherited mid field, sorted by plan
 * title. Each item holds the tree id and the title of a tariff plan linked to that tree.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение списка тарифных деревьев, в которых используется модуль
 *
 */
public class ActionTreesWithModuleList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        Element list = createElement(rootNode, "list");

        // The list element is already attached when a non-positive mid raises the argument
        // exception.
        if (mid <= 0)
            throw new BGIllegalArgumentException();

        // DISTINCT collapses repeats when several module_tariff_tree rows of the module point to
        // the same tree; a tree linked to several plans still appears once per plan.
        String query =
            "SELECT DISTINCT tariff_tree.id, tariff_plan.title "
            + "FROM module_tariff_tree "
            + "INNER JOIN tariff_tree ON module_tariff_tree.tree_id=tariff_tree.id "
            + "INNER JOIN tariff_tree_link ON tariff_tree.id=tariff_tree_link.tree_id "
            + "INNER JOIN tariff_plan ON tariff_tree_link.tpid=tariff_plan.id "
            + "WHERE module_tariff_tree.mid=? "
            + "ORDER BY tariff_plan.title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, mid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    addListItem(list, rs.getString(1), rs.getString(2));
            }
        }
    }
}
