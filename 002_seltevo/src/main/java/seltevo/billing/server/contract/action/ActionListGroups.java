/*
 * Returns the enabled contract groups, those with enable = 1, as an id and title list named
 * groups, sorted by title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

public class ActionListGroups extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String query = "SELECT id, title FROM contract_group WHERE enable = 1 ORDER BY title";
        buildListItem(query, "groups");
    }
}
