/*
 * Deletes one list value by id through ListValueManager.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListValueDelete extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // A missing id defaults to -1 and, like 0, is rejected.
        if(id <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        ListValueManager listValueManager = new ListValueManager(con);
        listValueManager.deleteValue(id);
    }
}
