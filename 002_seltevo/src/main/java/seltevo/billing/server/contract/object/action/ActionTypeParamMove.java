/*
 * Moves one parameter up or down within an object type's parameter list. It identifies the link by
 * the "type" and "param" ids, packs them into a TypeParam, and calls moveUp or moveDown on a fresh
 * TypeParamManager.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeParamMove
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int typeId = getIntParameter("type", -1);
        int paramId = getIntParameter("param", -1);
        if (typeId > 0 && paramId > 0)
        {
            TypeParam typeParam = new TypeParam();
            typeParam.setTypeId(typeId);
            typeParam.setParamId(paramId);

            // Any positive "up" value moves the link up. An absent "up" defaults to 0, as does a
            // zero or negative value, and all of these move it down. For example, a request
            // carrying only type=3&param=7 calls moveDown.
            if (getIntParameter("up", 0) > 0)
                new TypeParamManager(con).moveUp(typeParam);
            else
                new TypeParamManager(con).moveDown(typeParam);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
