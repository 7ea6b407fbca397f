/*
 * Wraps one parameter XML element as a table row. The constructor reads its title, type id,
 * parameter id, value and history icon path. Type 5 values become Boolean and all others stay
 * strings. The title is the row's `toString`.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.common.table.IconButton;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ObjectParameterTableRow
{
    private Element el;
    /**
     * -1 stays when the attribute is missing or fails to parse.
     */
    private int typeId = -1;
    private int paramId = -1;
    private String title;

    private Object value;
    private IconButton iconButton;

    public ObjectParameterTableRow(Element el)
    {
        this.el = el;

        title = el.getAttribute("title");
        typeId = Utils.parseInt(el.getAttribute("type_id"), typeId);
        paramId = Utils.parseInt(el.getAttribute("param_id"), paramId);

        // `typeId` must be parsed first, because `setValue` branches on it.
        setValue(el.getAttribute("value"));

        setHistoryValue(el.getAttribute("history"));
    }

    private void setValue(String stringValue)
    {
        // Type 5 turns "true" into `Boolean.TRUE`; unparsable text gives false. For other types
        // the raw attribute text is kept.
        if ( typeId == 5 )
            value = Utils.parseBoolean(stringValue, false);
        else
            value = stringValue;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return title;
    }

    public Element getElement()
    {
        return el;
    }

    public int getParameterType()
    {
        return typeId;
    }

    public int getParameterID()
    {
        return paramId;
    }

    private void setHistoryValue(String iconPath)
    {
        // The `history` attribute is used as the icon path for a button shown in the table's third
        // column.
        iconButton = new IconButton(ClientUtils.getIcon(iconPath));
    }

    public Object getHistoryValue() {
        return iconButton;
    }

}
