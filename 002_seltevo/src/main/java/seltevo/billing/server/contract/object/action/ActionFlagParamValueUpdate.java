/*
 * Saves a boolean flag value for one object parameter, parsed from the "value" text.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.FlagParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionFlagParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        // A missing value becomes an empty string rather than null.
        String value = getParameter("value", "");

        if (objectId <= 0
                || paramId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        FlagParamValue paramValue = new FlagParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        // Parses with false as the fallback result.
        paramValue.setValue(Utils.parseBoolean(value, false));

        // Stored attributed to the current user.
        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
