/*
 * Saves a list value's title for a list parameter through ListValueManager.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        int paramId = getIntParameter("param_id", -1);

        // Read without a default, so a missing title is checked by isBlankString below.
        String title = getParameter("title");

        // The id may be 0, while param_id must be positive and the title must be non-blank.
        if (id < 0 || paramId <= 0 || isBlankString(title))
        {
            throw new BGIllegalArgumentException();
        }

        ListValue value = new ListValue();
        value.setId(id);
        value.setParamId(paramId);
        value.setTitle(title);

        // сохраним значение списка
        ListValueManager listValueManager = new ListValueManager(con);
        listValueManager.updateValue(value);
    }
}
