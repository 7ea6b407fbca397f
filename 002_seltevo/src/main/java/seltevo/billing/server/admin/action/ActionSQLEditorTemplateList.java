package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Список шаблонов SQL.
 */
public class ActionSQLEditorTemplateList extends ActionBase {

    /**
     * Longest prefix of the SQL text shown in a list item before "..." is appended.
     */
    private static final int MAX_LEN_SQLTITLE = 64;

    public void doAction() throws SQLException, BGException {
        PreparedStatement ps;
        ResultSet rs;

        // Shared templates have user_id -1, so the current user sees those plus their own, sorted
        // by title.
        ps = con.prepareStatement("SELECT * FROM sql_template WHERE user_id=-1 OR user_id=? ORDER BY title asc");
        ps.setInt(1, userID);
        rs = ps.executeQuery();

        StringBuilder sb = new StringBuilder(256);
        Element type = createElement(rootNode, "list");
        while (rs.next()) {
            sb.setLength(0);
            sb.append(rs.getString("title"));
            if (rs.getInt("user_id") == -1) {
                sb.append(" [общий]");
            }
            sb.append(" // ");
            // Newlines are flattened so each item stays on one line; a 100-char text shows as its
            // first 64 chars plus "...".
            String sqlTrunc = rs.getString("text").replace('\n', ' ');
            if (sqlTrunc.length() > MAX_LEN_SQLTITLE) {
                sqlTrunc = sqlTrunc.substring(0, MAX_LEN_SQLTITLE).concat("...");
            }
            sb.append(sqlTrunc);
            addListItem(type, rs.getInt("id"), sb.toString());
        }
        rs.close();
        ps.close();

        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
