/*
 * Lists the menu restrictions stored for one user as XML. Each map entry from MenuRestrictManager
 * becomes a row under table/data, holding its menu id and the hide flag written as 1 or 0. A
 * missing or negative id returns without adding any element.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionUserMenuRestriction extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id < 0) {
            return;
        }

        MenuRestrictManager mrm = new MenuRestrictManager(con);
        Map<String, Boolean> restrictions = mrm.getMenuRestrictionsForUser(id);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Rows come out in the iteration order of the map the manager returns.
        for (Map.Entry<String, Boolean> entry : restrictions.entrySet()) {

            Element row = createElement(data, "row");
            row.setAttribute("menu_id", entry.getKey());
            row.setAttribute("hide", entry.getValue() ? "1" : "0");
        }
    }
}
