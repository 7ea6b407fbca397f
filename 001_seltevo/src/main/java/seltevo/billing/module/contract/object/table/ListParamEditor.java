/*
 * Shows the values of one list-type parameter of an object in a scrollable list and saves the
 * chosen one back to the server. `setData` loads the values with a "ListParamValueGet" request for
 * the current `objectID` and parameter id. `updateData` sends the selected item's id with
 * "ListParamValueUpdate". `setObjectID` must be called before either request, since both read
 * `objectID`.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ListParamEditor extends ParameterEditor
{
    /**
     * Holds `ListItem` entries built by `ClientUtils.buildList`; `updateData` casts the selection
     * back to `ListItem`.
     */
    private JList valuesList = new JList<>();

    public ListParamEditor()
    {
        // Any failure while building the layout is only printed, so the panel can still be created
        // with part of its layout.
        try {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {

        setLayout(new GridBagLayout());

        JScrollPane jScrollPane1 = new JScrollPane();

        jScrollPane1.setViewportView(valuesList);

        // The scroll pane fills the whole cell with weight 1.0 on both axes and a 5-pixel margin
        // on the left, bottom and right.
        add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    @Override
    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("ListParamValueGet");
        req.setAttribute("object", objectID);
        req.setAttribute("param", getID());

        Document doc = getDocument(req);
        // If the status check fails, the list keeps whatever it showed before.
        if (ClientUtils.checkStatus(this, doc))
        {
            Element values = XMLUtils.getElement(doc, "values");

            // The `value` attribute of `values` is passed to `buildList` along with the element.
            String currentValue = values.getAttribute("value");

            ClientUtils.buildList(valuesList, values, currentValue);
        }
    }

    @Override
    public boolean updateData()
    {
        boolean result = false;

        ListItem li = (ListItem)valuesList.getSelectedValue();
        // With nothing selected, the error dialog is shown, no request is sent, and the method
        // returns false.
        if ( li == null )
        {
            JOptionPane.showMessageDialog(this, "Выберите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The item's `id` attribute is assumed to be a String.
            String value = (String)li.getAttribute("id");

            Request req = new Request();
            req.setModule(module);
            req.setAction("ListParamValueUpdate");
            req.setAttribute("object", objectID);
            req.setAttribute("param", getID());
            req.setAttribute("value", value);

            // The result is true only when the server's reply passes `ClientUtils.checkStatus`.
            result = ClientUtils.checkStatus(this, getDocument(req));
        }

        return result;
    }
}
