/*
 * Deletes one object parameter definition by id through ParamManager.deleteParam, after rejecting
 * ids of zero or less, including the -1 default used when the id is missing.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionParamDelete extends ActionBase
{

    public ActionParamDelete()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        new ParamManager(con).deleteParam(id);
    }
}
