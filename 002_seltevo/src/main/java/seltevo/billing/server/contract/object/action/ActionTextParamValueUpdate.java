/*
 * Stores a text value for one parameter of one object. It builds a TextParamValue and hands it,
 * with the acting user, to the inherited changeObjectParam.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TextParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTextParamValueUpdate extends ActionBase
{

    public ActionTextParamValueUpdate()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        // A missing value becomes an empty string, so an empty string rather than null is passed
        // on.
        String value = getParameter("value", "");

        if (objectId <= 0 || paramId <= 0) {
            throw new BGIllegalArgumentException();
        }

        TextParamValue paramValue = new TextParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
