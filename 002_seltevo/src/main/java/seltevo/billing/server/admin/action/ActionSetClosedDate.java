package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Установка даты закрытия периода.
 */
public class ActionSetClosedDate extends ActionBase {

    public void doAction() throws SQLException, BGException, BGException {
        String date = getParameter("date");
        // тип закрываемого периода
        int typeId = getIntParameter("typeId", 1);

        // Only a missing date is rejected here, and typeId falls back to 1. Parsing of the string
        // is left to TimeUtils.convertStringToDate.
        if (date == null) {
            throw new BGIllegalArgumentException();
        }
        setup.setClosePeriodDate(typeId, TimeUtils.convertStringToDate(date));
    }
}
