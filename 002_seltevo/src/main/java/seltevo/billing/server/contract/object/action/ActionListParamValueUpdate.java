/*
 * Saves the chosen list item id for one object parameter.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        int value = getIntParameter("value", -1);

        // A value of 0 passes this check, which matches the "not set" item with id 0 that the
        // value-get action offers. Only negative values, including the -1 default, are rejected.
        if (objectId <= 0
                || paramId <= 0
                || value < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        ListParamValue paramValue = new ListParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
