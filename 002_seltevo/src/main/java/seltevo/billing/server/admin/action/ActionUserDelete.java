/*
 * Reads the id parameter and throws BGException when it is missing; the method runs no query.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

public class ActionUserDelete extends ActionBase {
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        // Only the -1 default is rejected; any other value, including 0, passes.
        if(id==-1) {
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
    }
}
