/*
 * Builds the list of closed-date types. It starts with a fixed entry whose id is 1, then adds
 * entries parsed from the closed.date.types setup value. Tokens in that value are separated by
 * commas or semicolons, and each token has the form id:title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionClosedDateTypeList extends ActionBase {

    public void doAction() throws SQLException, BGException {
        Element list = createElement(rootNode, "list");
        addListItem(list, 1, "Основной");

        String[] pair;
        StringTokenizer st = new StringTokenizer(setup.get("closed.date.types", ""), ",;");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            // For example, "2:Quarter;3:Year" yields items 2 and 3. The tokens "4" and "5:a:b" do
            // not split into exactly two parts, so each is logged and skipped.
            pair = token.split(":");

            if(pair.length != 2) {
                log.error("Incorrect closed date type token: "+token);
                continue;
            }

            int id = Utils.parseInt(pair[0]);
            // Id 1 belongs to the fixed entry, so any parsed id at or below one is logged and
            // dropped.
            if(id <= 1) {
                log.error("Closed date type id must be more when 1, skip: "+pair[0]);
                continue;
            }

            addListItem(list, id, pair[1]);
        }
    }
}
