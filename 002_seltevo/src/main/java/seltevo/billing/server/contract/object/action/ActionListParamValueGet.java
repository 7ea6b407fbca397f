/*
 * Returns the selectable values of a list parameter, topped by a "not set" entry with id 0. It
 * marks the object's current choice on the "values" element when one is stored.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListParamValue;
import seltevo.billing.server.contract.object.bean.ListValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListParamValueGet extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int object = getIntParameter("object", -1);
        int param = getIntParameter("param", -1);

        // Both ids must be positive.
        if (object <= 0 || param <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // <values>
        Element values = createElement(rootNode, "values");
        // The placeholder has id "0", so a stored value of 0 selects it in the client.
        addListItem(values, "0", "-- не указано --");

        // возможные значения списка
        ListValueManager listValueManager = new ListValueManager(con);
        for(ListValue listValue : listValueManager.getValues(param))
        {
            addListItem(values, listValue.getId(), listValue.getTitle());
        }

        ParamValueManager paramValueManager = new ParamValueManager(con);
        ListParamValue value = paramValueManager.getListParamValue(object, param);
        // Without a stored value the "value" attribute is left off entirely rather than set to 0.
        if(value != null)
        {
            values.setAttribute("value", String.valueOf(value.getValue()));
        }

    }
}
