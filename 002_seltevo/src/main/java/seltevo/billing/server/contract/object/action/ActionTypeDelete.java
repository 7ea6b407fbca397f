/*
 * Deletes one object type by id through ObjectTypeManager.deleteType, rejecting ids of zero or
 * less before touching the database.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeDelete extends ActionBase
{

    public ActionTypeDelete()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        new ObjectTypeManager(con).deleteType(id);
    }
}
