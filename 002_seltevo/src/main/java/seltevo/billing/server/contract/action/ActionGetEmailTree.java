/*
 * Returns the whole mailing-list hierarchy as a tree element. It starts from the rows whose up
 * column is 0 and recurses into each row that has a non-zero type.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetEmailTree extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Element tree = createElement(rootNode, "tree");
        String table = "mail_list";

        addChilds(0, tree, table);
    }

    void addChilds(int up, Element mainNode, String table) throws SQLException {
        // The table name is joined into the SQL text because a placeholder can only bind values;
        // doAction always passes mail_list. Each level is ordered by title and costs one query.
        String query = new StringBuilder().append("SELECT id, title, flag, type FROM ").append(table).append(" WHERE up=? ORDER BY title").toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            Element item = createElement(mainNode, "item");

            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            item.setAttribute("type", rs.getString(4));

            if (rs.getInt(4) != 0) {
                addChilds(rs.getInt(1), item, table);
            }
        }

        rs.close();
        ps.close();
    }
}
