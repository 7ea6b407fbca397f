/*
 * Deletes one address directory entry, chosen by mode, but only when no house still refers to it.
 * Modes 6, 8 and 7 count houses whose areaid, quarterid or streetid equals the id. Mode 5 counts
 * houses through the city's areas, quarters and streets. After a city is deleted, its areas,
 * streets and quarters are deleted too.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ActionDeleteAddressDirectory extends ActionDirectoryBase {

    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id < 0) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }

        int mode = getIntParameter("mode", -1);

        // A mode that maps to no table ends the request silently.
        String table = getTable(mode);
        if (table == null) {
            return;
        }

        boolean fl = false;
        StringBuilder query = new StringBuilder();

        // For mapped modes outside 5 to 8, such as 0 or 10, fl stays false. The request then ends
        // in the exception below and nothing is deleted.
        if (mode != 6 && mode != 8 && mode != 7) {
            if (mode == 5) {
                // The && stops at the first table that still has houses, so the remaining counts
                // are skipped.
                fl = cityCheck(id, "area") && cityCheck(id, "quarter") && cityCheck(id, "street");
            }
        } else {
            query.append("SELECT count(*) FROM address_house WHERE ");
            if (mode == 6) {
                query.append("areaid");
            } else if (mode == 8) {
                query.append("quarterid");
            } else if (mode == 7) {
                query.append("streetid");
            }
            query.append("=");
            query.append(id);

            fl = check(query.toString());
        }

        if (fl) {
            query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append(table);
            query.append(" WHERE id=?");

            delete(query.toString(), id);

            // The city's child rows are deleted after the city row itself. The mode 5 checks above
            // have already found no houses on them.
            if (mode == 5) {
                delete("DELETE FROM address_area WHERE cityid=?", id);
                delete("DELETE FROM address_street WHERE cityid=?", id);
                delete("DELETE FROM address_quarter WHERE cityid=?", id);
            }
        } else {
            throw new BGException("Удаление не возможно, есть дома использующие\nэтот параметр. Удалите сначала их.");
        }
    }

    /**
     * Counts houses joined to the named address table whose row has the given cityid. The name is
     * spliced into both the table name and the column name; for example, "street" gives
     * address_street and h.streetid.
     */
    private boolean cityCheck(int id, String name) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(*) FROM address_house AS h LEFT JOIN address_");
        query.append(name);
        query.append(" AS c ON c.id=h.");
        query.append(name);
        query.append("id WHERE c.cityid=");
        query.append(id);
        return check(query.toString());
    }

    /**
     * Returns true only when the query yields a row whose first column is 0. With several rows the
     * last one decides, and with no rows the result is false.
     */
    private boolean check(String query) throws SQLException {
        boolean fl = false;
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while (rs.next()) {
            fl = rs.getInt(1) == 0;
        }
        rs.close();
        st.close();

        return fl;
    }

    /**
     * Runs a one-placeholder update with id bound to that placeholder.
     */
    private void delete(String query, int id) throws SQLException {
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
    }
}
