/*
 * Removes the link between an object type and an object parameter. It reads the "type" and "param"
 * ids, each defaulting to -1, and builds a TypeParam pair. It hands the pair to
 * TypeParamManager.deleteTypeParam on the action's connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeParamDelete
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int typeId = getIntParameter("type", -1);
        int paramId = getIntParameter("param", -1);
        // A missing id gets its -1 default, so it fails this check the same way as a zero id. In
        // that case nothing is deleted and BGIllegalArgumentException is thrown.
        if (typeId > 0 && paramId > 0)
        {
            TypeParam typeParam = new TypeParam();
            typeParam.setTypeId(typeId);
            typeParam.setParamId(paramId);

            new TypeParamManager(con).deleteTypeParam(typeParam);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
