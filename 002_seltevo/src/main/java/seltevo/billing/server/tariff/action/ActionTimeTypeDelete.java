/*
 * Deletes, through TimeTypeManger, the date type whose id is given.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import java.sql.SQLException;

/**
 * Действие на удаление типа дат.
 */
public class ActionTimeTypeDelete extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // An absent id falls back to 0 and is passed to deleteType unchecked.
        int id = getIntParameter("id", 0);
        new TimeTypeManger(con).deleteType(id);
    }
}
