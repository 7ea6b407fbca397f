/*
 * Builds the mailing-list tree for one subscriber id and marks which lists it belongs to. doAction
 * first loads every mailid linked to the "eid" parameter into the mail set. addChilds then walks
 * mail_list from the top level (up = 0) downward, and each item's sel flag is a lookup in that
 * set, so the set must be filled before the walk starts.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

@Deprecated
public class ActionGetEmailInfo extends ActionBase {
    /**
     * Holds the mailing list ids selected for the requested eid; if it contains id 0, the
     * directory's all attribute becomes true.
     */
    private Set<Integer> mail;

    public ActionGetEmailInfo() {
        super();
        mail = new HashSet<Integer>();
    }

    @Override
    public void doAction() throws SQLException, BGException {
        int eid = getIntParameter("eid", -1);
        Element directory = createElement(rootNode, "directory");

        String query = "SELECT mailid FROM contract_parameter_type_3_mail WHERE eid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, eid);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            mail.add(new Integer(rs.getInt(1)));
        }
        rs.close();
        ps.close();

        directory.setAttribute("all", String.valueOf(mail.contains(new Integer(0))));

        addChilds(0, directory);
    }

    private void addChilds(int up, Element mainNode) throws SQLException {
        ResultSet rs = null;

        String query = "SELECT id, title, flag, type FROM mail_list WHERE up=? ORDER BY title";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);
        rs = ps.executeQuery();

        while (rs.next()) {
            Element item = createElement(mainNode, "item");

            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            item.setAttribute("edit", rs.getString(3));
            item.setAttribute("type", rs.getString(4));
            Integer key = new Integer(rs.getInt(1));
            item.setAttribute("sel", String.valueOf(mail.contains(key)));

            // Only rows with a non-zero type are descended into. The recursion runs one query per
            // such node, and each level comes back sorted by title.
            if (rs.getInt(4) != 0) {
                addChilds(rs.getInt(1), item);
            }
        }

        rs.close();
        ps.close();
    }
}
