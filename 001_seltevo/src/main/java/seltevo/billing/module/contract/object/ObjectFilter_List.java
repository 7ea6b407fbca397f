/*
 * List filter built on the inherited contract list filter. setParametersList runs the inherited
 * setup with code 12 and then calls setParamValues, which loads from the contract.object module
 * the list values of whichever parameter is selected in paramsCombo. doFilter sends the selected
 * parameter's id and the chosen values to openPanel under the same code 12.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.ContractFilter_List;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ObjectFilter_List extends ContractFilter_List
{
    public void setParametersList(Element el)
    {
        setParameters(el, "12", false, true);
        setParamValues();
    }

    public void doFilter(boolean new_page)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();

        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();

        // With no selected parameter or an empty value selection, the filter is skipped without
        // any message.
        if (pidItem != null && values.length() > 0)
        {
            params.put("pid", pidItem.getObject());
            params.put("values", values);

            openPanel.doFilter(params, 12, new_page);
        }
    }

    protected void setParamValues()
    {
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        if (pidItem != null)
        {
            Request req = new Request();
            req.setModule("contract.object");
            req.setAction("ListValueList");
            req.setAttribute("param_id", pidItem.getObject());
            Document doc = getDocument(req);
            // On a failed status the value list is left as it was.
            if (ClientUtils.checkStatus(this, doc))
            {
                Element values = XMLUtils.getElement(doc, "list");
                ClientUtils.buildList(valuesPanel.getList(), values);
            }
        }
    }
}
