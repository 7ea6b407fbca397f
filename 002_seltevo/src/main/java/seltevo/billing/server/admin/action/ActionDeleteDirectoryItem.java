/*
 * Deletes one row by id from the directory table that getTable picks for mode. It does not check
 * whether other rows refer to it. A missing or negative id is rejected, and an unmapped mode does
 * nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteDirectoryItem extends ActionDirectoryBase {

    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id < 0) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }

        int mode = getIntParameter("mode", -1);

        String table = getTable(mode);
        if (table != null) {
            PreparedStatement ps = con.prepareStatement(new StringBuilder("DELETE FROM ").append(table).append(" WHERE id=?").toString());
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // Mode 4 also clears contract_parameter_group rows that point to the deleted group
            // through gid. Mode 3 maps to the same table but skips this step.
            if (mode == 4) {
                ps = con.prepareStatement("DELETE FROM contract_parameter_group WHERE gid=?");
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }
        }
    }
}
