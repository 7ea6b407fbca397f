/*
 * Lets the user choose a dispatch type for a contract from a list loaded from the server. setData
 * sends the "ContractDispatchAddEditor" action for cid and takes the first type node under a data
 * element. buildListModel turns each child element of that node into a ListItem that carries id,
 * title, clientClassName and mid. The getters then read these values from whichever item is
 * currently selected.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class ContractDispatchAddEditor extends BGPanel {
    /**
     * Holds only ListItem entries; the getters below cast the selected value to ListItem.
     */
    JList dispatchType2 = new JList();
    JScrollPane scrollPane = new JScrollPane();
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    List<ActionListener> actionListeners = new ArrayList<ActionListener>();

    public ContractDispatchAddEditor() {
        jbInit();
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        scrollPane.setVerticalScrollBar(new JScrollBar());
        scrollPane.setViewportView(dispatchType2);
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,
                5, 0, 0), 0, 0));
        this.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,
                5, 5, 5), 0, 0));
    }

    protected JPanel getExtraPanel() {
        return null;
    }

    public void setData() {
        Request req = new Request();
        req.setModule("contract");
        req.setAction("ContractDispatchAddEditor");
        req.setContractID(cid);

        Document doc = getDocument(req);
        // buildListModel accepts a null node, so a response without this path gives an empty list.
        Node type = XMLUtils.selectNode(doc, "//data/type");

        dispatchType2.setModel(buildListModel(type));
    }

    /**
     * Builds a list model. Each child element becomes a ListItem keyed by id, title,
     * clientClassName and mid.
     */
    private DefaultListModel buildListModel(Node node)
    {
        DefaultListModel model = new DefaultListModel();

        // A null node or a node without children yields an empty model.
        if(node != null && node.hasChildNodes())
        {
            for(Element item : XMLUtils.elements(node.getChildNodes()))
            {
                String itemId = XMLUtils.getAttribute(item, "id", null);
                String itemTitle = XMLUtils.getAttribute(item, "title", null);
                String itemClientClassName = XMLUtils.getAttribute(item, "clientClassName", null);
                String itemMid = XMLUtils.getAttribute(item, "mid", null);
                // An element is skipped only when both id and title are missing. For example, an
                // element with just id="3" is kept, with a null title.
                if(itemId == null && itemTitle == null)
                    continue;

                ListItem listItem = new ListItem(itemTitle);
                listItem.setAttribute("clientClassName", itemClientClassName);
                listItem.setAttribute("id", itemId);
                listItem.setAttribute("mid", itemMid);
                model.addElement(listItem);
            }
            return model;
        }
        return model;
    }
    public String getClientClassName() {
        String result = null;
        ListItem item = (ListItem) dispatchType2.getSelectedValue();
        // String.valueOf turns a missing attribute into the text "null".
        result = String.valueOf(item.getAttribute("clientClassName"));
        return result;
    }

    public String getDispatchType() {
        String result = null;
        ListItem item = (ListItem) dispatchType2.getSelectedValue();
        // The display text of the selected item, taken through its toString.
        result = item.toString();
        return result;
    }

    public int getDispatchTypeId() {

        int result = -1;
        ListItem item = (ListItem) dispatchType2.getSelectedValue();
        // The id attribute is parsed as an int: "7" gives 7. A missing id becomes "null" and makes
        // Integer.valueOf throw NumberFormatException.
        result = Integer.valueOf(String.valueOf(item.getAttribute("id")));
        return result;
    }

    public int getDispatchMid() {

        int result = -1;
        ListItem item = (ListItem) dispatchType2.getSelectedValue();
        // mid is parsed the same way as id, with the same exception when it is missing.
        result = Integer.valueOf(String.valueOf(item.getAttribute("mid")));
        return result;
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }
}
