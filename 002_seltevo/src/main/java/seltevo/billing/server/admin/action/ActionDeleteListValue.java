package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes an entry of contract_parameter_type_7_values.
 */
public class ActionDeleteListValue extends ActionBase {
    public void doAction() throws SQLException, BGException {
        PreparedStatement ps = con.prepareStatement("DELETE FROM contract_parameter_type_7_values WHERE id=?");
        try {
            ps.setInt(1, getIntParameter("id", -1));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
