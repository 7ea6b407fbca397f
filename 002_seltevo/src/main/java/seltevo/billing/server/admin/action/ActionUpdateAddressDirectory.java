package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Обновление записи адресного справочника.
 */
public class ActionUpdateAddressDirectory extends ActionDirectoryBase {

    public void doAction() throws SQLException, BGException {

        // Идентификатор записи
        int id = getIntParameter("id", -1);
        // наименование записи
        String title = getParameter("title");

        // Only title is required here. The per-mode fields fall back to their defaults or take
        // whatever the request holds.
        if (title == null) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }

        // mode picks the table through getTable. Only modes 5, 6, 7 and 8 write anything; any
        // other mode with a table passes the checks and does nothing.
        int mode = getIntParameter("mode", -1);
        String table = getTable(mode);
        if (table == null) {
            throw new BGException("Not found table, mode=" + mode);
        }
        // город
        if (mode == 5) {
            // позиция
            int pos = getIntParameter("pos", 1);
            String query;
            // An id of -1 (absent) means insert, and any other id updates that row. The id
            // placeholder is bound last and only for the UPDATE, so parameter order must match the
            // query text.
            if (id != -1) {
                query = "UPDATE "+table+" SET title=?, pos=? WHERE id=?";
            } else {
                query = "INSERT INTO "+table+" SET title=?, pos=? ";
            }
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, pos);

            if (id != -1) {
                ps.setInt(ind++, id);
            }
            ps.executeUpdate();
            ps.close();
        // улица
        } else if (mode == 7) {
            String index = getParameter("index");
            String cityid = getParameter("cityid");

            String query;
            if (id != -1) {
                query = "UPDATE "+table+" SET title=?, p_index=?, cityid=? WHERE id=?";
            } else {
                query = "INSERT INTO "+table+" SET title=?, p_index=?, cityid=? ";
            }

            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setString(ind++, index);
            ps.setString(ind++, cityid);
            if (id != -1) {
                ps.setInt(ind++, id);
            }
            ps.executeUpdate();
            ps.close();
        // район
        } else if (mode == 6) {
            String cityid = getParameter("cityid");

            String query;

            if (id != -1) {
                query = "UPDATE " + table + " SET title=?, cityid=? WHERE id=?";
            } else {
                query = "INSERT INTO " + table + " SET title=?, cityid=? ";
            }
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setString(ind++, cityid);

            if (id != -1) {
                ps.setInt(ind++, id);
            }
            ps.executeUpdate();
            ps.close();
        // часть города
        } else if (mode == 8) {
            // gid falls back to 0 when absent.
            int gid = getIntParameter("gid", 0);
            String cityid = getParameter("cityid");

            String query;
            if (id != -1) {
                query = "UPDATE "+table+" SET title=?, gid=?, cityid=? WHERE id=?";
            } else {
                query = "INSERT INTO "+table+" SET title=?, gid=?, cityid=?";
            }
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, gid);
            ps.setString(ind++, cityid);
            if (id != -1) {
                ps.setInt(ind++, id);
            }
            ps.executeUpdate();
            ps.close();
        }
        // Обновить все элементы адресной базы
        switch (mode) {
            // After an insert, id is still -1, so the update hook receives -1 rather than the new
            // row's id.
            case 5: AddressUtils.onUpdateAddressCity(setup, id); break;
            case 6: AddressUtils.onUpdateAddressArea(setup, id); break;
            case 7: AddressUtils.onUpdateAddressStreet(setup, id); break;
            case 8: AddressUtils.onUpdateAddressQuarter(setup, id); break;
            default:
        }

    }
}
