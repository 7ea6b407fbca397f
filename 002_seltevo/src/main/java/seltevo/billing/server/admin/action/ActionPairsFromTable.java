/*
 * Maintains simple id/title tables named by the "table" parameter. When mid is positive, "_" plus
 * mid is appended to the name. The command parameter chooses list (the default), add, delete or
 * rename, and any other command does nothing. If the table does not exist, tariffDetail is used
 * instead and may build the list from module setup values.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionPairsFromTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String table = getParameter("table");
        if (mid > 0)
            table += "_" + mid; // если пришло mid, то добавляем его к названию таблицы

        String title = getParameter("title");
        String command = getParameter("command", "list");

        String titleColumn = getParameter("title_column", "title");

        // имя таблицы подставляется в запрос напрямую, поэтому допускается только идентификатор
        if (table != null && !table.matches("\\w+"))
            throw new BGIllegalArgumentException();

        // Existence is checked after the name is validated, so tableExists only ever sees a
        // word-character name.
        if (table != null && tableExists(table))
        {
            if (command.equals("list"))
            {
                // имя колонки подставляется в запрос напрямую, поэтому допускается только идентификатор
                if (!titleColumn.matches("\\w+"))
                    throw new BGIllegalArgumentException();

                Element list = createElement(rootNode, "list");
                // Rows are sorted by the same column that supplies each item's value.
                String query = "SELECT id, " + titleColumn + " FROM " + table + " ORDER BY " + titleColumn;
                PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    Element item = createElement(list, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("value", rs.getString(2));
                }
                rs.close();
                ps.close();
            }
            else if (command.equals("add"))
            {
                // The add, delete and rename commands always write the title column, whatever
                // title_column says.
                String query = "INSERT INTO " + table + " ( title ) VALUES (?) ";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.executeUpdate();

                // The new id is read back on the same connection and returned as the root id
                // attribute.
                int id = ServerUtils.lastInsertId(con);
                ps.close();

                rootNode.setAttribute("id", String.valueOf(id));
            }
            else if (command.equals("delete"))
            {
                int id = getIntParameter("id", -1);
                // Without a positive id, delete and rename change nothing and report no error.
                // Rename also needs a title.
                if (id > 0)
                {
                    String query = "DELETE FROM " + table + " WHERE id=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setInt(1, id);
                    ps.executeUpdate();
                    ps.close();
                }
            }
            else if (command.equals("rename"))
            {
                int id = getIntParameter("id", -1);
                if (id > 0 && title != null)
                {
                    String query = "UPDATE " + table + " SET title=? WHERE id=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, id);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        }
        else
            tariffDetail(table, command, title);

        ServerUtils.prepareElementToSerialize(rootNode);
    }

    /**
     * Builds the cost type list from module setup instead of a table when the name starts with
     * tariff_detail_cost_type, so the mid suffix still matches.
     */
    private boolean tariffDetail(String table, String command, String title)
    {
        if (table != null && table.startsWith("tariff_detail_cost_type"))
        {
            Map<String, String> typeMap = moduleSetup.getHashValuesWithPrefix("tariff_detail.cost_type.");

            Element list = createElement(rootNode, "list");
            for (Map.Entry<String, String> e : typeMap.entrySet())
            {
                // Keys that do not parse as a positive integer become 0 and are skipped. For
                // example, key "2" with value "Traffic" becomes item id 2.
                int id = Utils.parseInt(e.getKey(), 0);
                if (id > 0)
                {
                    Element item = createElement(list, "item");
                    item.setAttribute("id", String.valueOf(id));
                    item.setAttribute("value", e.getValue());

                }
            }

            return true;
        }

        return false;
    }
}
