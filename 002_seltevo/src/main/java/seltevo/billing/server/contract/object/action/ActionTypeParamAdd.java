/*
 * Links an object parameter to an object type. It reads the "type" and "param" ids from the
 * request, both defaulting to -1, and builds a TypeParam pair from them. It then passes the pair
 * to TypeParamManager.addTypeParam on the action's connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeParamAdd
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int typeId = getIntParameter("type", -1);
        int paramId = getIntParameter("param", -1);
        // Both ids must be positive. A missing, zero or negative id goes to the else branch and
        // throws BGIllegalArgumentException before any database call.
        if (typeId > 0 && paramId > 0)
        {
            TypeParam typeParam = new TypeParam();
            typeParam.setTypeId(typeId);
            typeParam.setParamId(paramId);

            new TypeParamManager(con).addTypeParam(typeParam);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
