/*
 * Returns two facts about a tariff tree. The reference text that TariffTreeBuilder builds for it
 * goes in the ref attribute, and the tree's parent_tree value goes in the parent attribute.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о дереве
 *
 */
public class ActionTariffTreeInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int tree_id = getIntParameter("tree_id", -1);
        // Absent or non-positive tree ids fail with an argument exception before anything is read.
        if (tree_id <= 0)
            throw new BGIllegalArgumentException();

        String ref = new TariffTreeBuilder(con).getTreeRef(tree_id);
        rootNode.setAttribute("ref", ref);

        String query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try {
            ps.setInt(1, tree_id);
            ResultSet rs = ps.executeQuery();
            // With no tariff_tree row for the id, the parent attribute is left unset while ref is
            // already set.
            if (rs.next())
                rootNode.setAttribute("parent", rs.getString(1));
            rs.close();
        } finally {
            ps.close();
        }
    }
}
