/*
 * Saves a date value for one object parameter, converting the request date to a Calendar.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.DateParamValue;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDateParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        // The conversion runs before the id check, so it happens even for requests that are then
        // rejected.
        Calendar value = TimeUtils.convertDateToCalendar(getDateParameter("value"));

        // A non-positive id in either field is rejected before anything is stored.
        if (objectId <= 0
                || paramId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        DateParamValue paramValue = new DateParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
