/*
 * Saves, clears or returns one user's column layout for a table. The layout is keyed by the
 * current userID, table_module and table. A request with neither width nor reset is a read, and it
 * returns the saved widths, positions and hiddens as attributes of a table_param element under
 * rootNode. Writes and reads work on the same user_tables rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Установка и получение параметров для таблицы.
 * параметры: table_module, table, width, positions, hiddens, reset
 */
public class ActionBGTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String module = getParameter("table_module");
        String table = getParameter("table");

        // If either key is missing, the method returns silently with an empty response and raises
        // no error.
        if(module != null && table != null)
        {
            String width = getParameter("width");
            String positions = getParameter("positions");
            String hiddens = getParameter("hiddens");

            String reset = getParameter("reset");

            // reset wins over width: it removes the saved layout and adds nothing to the response.
            // A save (width given) deletes first too, which keeps at most one row per key; positions
            // and hiddens may be null.
            if(reset != null || width != null) {
                PreparedStatement ps = con.prepareStatement("DELETE FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
                try {
                    ps.setInt(1, userID);
                    ps.setString(2, module);
                    ps.setString(3, table);
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }

                if(reset == null) {
                    ps = con.prepareStatement("INSERT INTO user_tables (userId, table_module, table_id, widths, positions, hiddens) VALUES (?, ?, ?, ?, ?, ?)");
                    try {
                        ps.setInt(1, userID);
                        ps.setString(2, module);
                        ps.setString(3, table);
                        ps.setString(4, width);
                        ps.setString(5, positions);
                        ps.setString(6, hiddens);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                }
            } else {
                PreparedStatement ps = con.prepareStatement("SELECT widths, positions, hiddens FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
                try {
                    ps.setInt(1, userID);
                    ps.setString(2, module);
                    ps.setString(3, table);
                    ResultSet rs = ps.executeQuery();
                    // Only the first matching row is read. If no row matches, width stays null,
                    // but positions and hiddens keep any values sent in the request, and those are
                    // echoed back.
                    if(rs.next()) {
                        width = rs.getString(1);
                        positions = rs.getString(2);
                        hiddens = rs.getString(3);
                    }
                    rs.close();
                } finally {
                    ps.close();
                }

                // If nothing was stored and nothing was sent, the method throws an exception with
                // an empty message instead of returning an empty element.
                if(width == null && positions == null && hiddens == null) throw new BGException("");

                // Each attribute is set only when its value is non-null, so a column stored as
                // NULL is absent from the element.
                Element param = createElement(rootNode, "table_param");
                if(width != null) param.setAttribute("width", width);
                if(positions != null) param.setAttribute("positions", positions);
                if(hiddens != null) param.setAttribute("hiddens", hiddens);
            }
        }
    }
}
