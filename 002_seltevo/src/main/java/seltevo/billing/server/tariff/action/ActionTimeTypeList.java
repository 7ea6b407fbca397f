/*
 * Returns the date types from TimeTypeManger's getTypeList, rendered under the response root by
 * the inherited buildList.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import java.sql.SQLException;

/**
 * Получение списка типов дат.
 */
public class ActionTimeTypeList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        buildList(rootNode, new TimeTypeManger(con).getTypeList());
    }
}
