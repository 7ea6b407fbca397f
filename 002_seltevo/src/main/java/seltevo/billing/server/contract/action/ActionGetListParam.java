/*
 * Returns the choices of a list-type contract parameter together with the contract's current
 * choice. The values element always starts with a -1 "not specified" item. Only when both "pid"
 * and "cid" are positive are the parameter's options added from contract_parameter_type_7_values,
 * sorted by title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetListParam extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int pid = getIntParameter("pid", -1);
        int cid = getIntParameter("cid", -1);

        Element values = createElement(rootNode, "values");
        addListItem(values, "-1", "-- не указано --");
        if (pid > 0 && cid > 0) {
            String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=? ORDER BY title";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, pid);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                addListItem(values, rs.getString(1), rs.getString(2));
            }

            ps.close();

            query = "SELECT val FROM contract_parameter_type_7 WHERE pid=? AND cid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, pid);
            ps.setInt(2, cid);
            rs = ps.executeQuery();

            // The chosen value id goes into the value attribute. If several rows match, the last
            // one read wins; if none match, the attribute is absent.
            while (rs.next()) {
                values.setAttribute("value", rs.getString(1));
            }

            ps.close();
        }

    }
}
