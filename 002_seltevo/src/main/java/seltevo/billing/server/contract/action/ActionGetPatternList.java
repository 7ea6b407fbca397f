/*
 * Lists all contract patterns by id and title, ordered by title. Unless the request carries a
 * "nondef" parameter, with any value, a default entry with id 0 is placed first.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionGetPatternList extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Element patterns = createElement(rootNode, "patterns");

        if (request.getParameter("nondef") == null) {
            addListItem(patterns, "0", "По умолчанию");
        }

        String query = "SELECT id, title FROM contract_pattern ORDER BY title";

        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery(query);

            while (rs.next()) {
                addListItem(patterns, rs.getString(1), rs.getString(2));
            }

            rs.close();
        } finally {
            // The finally block closes the statement even if the query or the reading of rows
            // throws.
            st.close();
        }
    }
}
