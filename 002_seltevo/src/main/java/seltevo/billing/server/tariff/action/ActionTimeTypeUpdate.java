/*
 * Builds a TimeType from the id, title and data parameters and passes it to
 * TimeTypeManger.updateType.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeType;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import java.sql.SQLException;

/**
 * Действие на изменение типа дат.
 */
public class ActionTimeTypeUpdate extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // Absent parameters fall back to id 0 and an empty title and data; nothing is checked here
        // before the update.
        int id = getIntParameter("id", 0);
        String title = getParameter("title", "");
        String data = getParameter("data", "");

        // Хранилище данных о типе дат
        TimeType type = new TimeType();
        type.setId(id);
        type.setTitle(title);
        type.setData(data);

        new TimeTypeManger(con).updateType(type);
    }
}
