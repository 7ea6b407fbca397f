/*
 * Appends the tag list that the inherited getListTags builds for the module given by the "mid"
 * parameter, which defaults to -1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

public class ActionModuleTags extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int mid = getIntParameter("mid", -1);
        rootNode.appendChild(getListTags(mid));
    }
}
