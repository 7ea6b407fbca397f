/*
 * Reads one date type by id through TimeTypeManger and returns its title and data as attributes of
 * a type element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.bean.TimeType;
import seltevo.billing.server.tariff.bean.TimeTypeManger;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о типе дат.
 */
public class ActionTimeTypeGet extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id <= 0)
            throw new BGIllegalArgumentException();

        // The type element is added before the lookup, so an unknown id yields an empty type
        // element rather than an error.
        Element typeEl = createElement(rootNode, "type");

        TimeType type = new TimeTypeManger(con).getType(id);
        if(type != null) {
            typeEl.setAttribute("title", type.getTitle());
            typeEl.setAttribute("data", type.getData());
        }
    }
}
