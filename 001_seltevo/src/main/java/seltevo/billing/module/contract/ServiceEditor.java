/*
 * Edits which addresses are linked to each service for one contract parameter: the left list shows
 * the services and the right list shows the addresses that can be linked to the selected one.
 * setData asks the server for both lists, and setDocument stores each address as a Properties
 * holding id, sid and title. Selecting a service fills the address panel with its addresses and
 * the unassigned ones, and ticking or unticking an address rewrites its sid. updateData then sends
 * every id=sid pair back and publishes a contract tree update, so setData has to run before
 * selection and saving mean anything.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ServiceEditor extends ParameterEditor {
    /**
     * Id of the service selected in serviceList; null until a selected item carries an id
     * attribute, and address changes are ignored while it is null.
     */
    private String service_id = null;

    /**
     * One Properties per address element of the last loaded document, with keys id, sid and title
     * when present; sid becomes the selected service id when ticked and 0 when unticked.
     */
    private Vector<Properties> parameterList = new Vector<Properties>();                

    BGTitleBorder bGTitleBorder1 = new BGTitleBorder();
    BGTitleBorder bGTitleBorder2 = new BGTitleBorder();
    
    DefaultListModel listModel = new DefaultListModel();

    JList serviceList = new JList(listModel);
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel servicePanel = new JPanel();

    /**
     * Right-hand address list; the check state of its items is copied into sid by
     * addressPanel_propertyChange.
     */
    BGControlPanelListSelect addressPanel = new BGControlPanelListSelect();

    public ServiceEditor() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        bGTitleBorder1.setTitle( " Обслуживающие лица " );
        bGTitleBorder2.setTitle( " Адреса " );
        this.setLayout(new GridBagLayout());
        servicePanel.setLayout(new GridBagLayout());

        servicePanel.setBorder(bGTitleBorder1);

        addressPanel.setBorder(bGTitleBorder2);
        addressPanel.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                    {
                        addressPanel_propertyChange(e);
                    }
            });
        

        this.jScrollPane1.setMinimumSize(new Dimension(200, 131));
        this.jScrollPane1.setPreferredSize(new Dimension(200, 131));
        // Single selection lets serviceList_valueChanged read the chosen item through
        // getMinSelectionIndex.
        serviceList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        serviceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    serviceList_valueChanged(e);
                }
            });

        this.add(servicePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                                                      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        servicePanel.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                       ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.jScrollPane1.getViewport().add(serviceList, null);

        // Grid column 2 with weightx 1.0, while the service panel has 0.0, so all extra width goes
        // to the address panel.
        this.add(addressPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
                       ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setData() {
        Request request = new Request();

        request.setModule(module);
        request.setAction("ServiceList");
        request.setContractID(cid);
        // The request is scoped by module, contract and, under pid, the id inherited from
        // ParameterEditor.
        request.setAttribute("pid", id);

        setDocument(getDocument(request));     
    }

    public void setDocument(Document doc)
    {
        // On a failed status nothing is touched, so the previous lists and parameterList stay in
        // place.
        if (ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildList(serviceList, XMLUtils.getNode(doc, "serviceList"));

            // Both the address data and the visible address list are reset before parsing, so no
            // item from an earlier document survives a reload.
            parameterList = new Vector<Properties>();
            addressPanel.getList().setModel(new DefaultListModel());

            Node node = XMLUtils.getNode(doc, "parameterList");
            if (node!=null) {
                if (node.hasChildNodes()) {
                    NodeList list = node.getChildNodes();
                    for (int i = 0; i < list.getLength(); i++){ 
                        Node item = list.item(i);
                        // Whitespace text and other non-element children are skipped; each element
                        // still yields one Properties even if it has none of the three attributes.
                        if (item.getNodeType() != Node.ELEMENT_NODE) continue;
                        Properties prop = new Properties();

                        setAttributeProperty(prop, item, "id");
                        setAttributeProperty(prop, item, "sid");
                        setAttributeProperty(prop, item, "title");

                        parameterList.addElement(prop);
                    }
                }
            }
        }
    }

    void serviceList_valueChanged(ListSelectionEvent e) 
    {
        // The cast needs the list to hold a DefaultListModel; the field is refreshed from the
        // list's current model before the item is read.
        listModel = (DefaultListModel) serviceList.getModel();

        if(serviceList.isSelectionEmpty()==false){
            int index=serviceList.getMinSelectionIndex();
            ListItem li=(ListItem)listModel.elementAt(index);

            service_id = (String) li.getAttribute("id");

            // Without a service id or any loaded addresses the address panel keeps whatever it
            // showed before.
            if(service_id==null) return;            
            if(parameterList==null || parameterList.size()<=0) return;

            DefaultListModel model = new DefaultListModel();

            for(int i=0; i<parameterList.size(); i++){
                Properties prop = parameterList.elementAt(i);
                String sid = prop.getProperty("sid", null);
                // check marks an address already linked to this service and becomes its initial
                // tick.
                boolean check = service_id.equals(sid);

                // For selected service 7, addresses with sid absent, 0 or 7 are listed and only
                // the 7 is ticked, while sid 4 is hidden, so an address held by another service
                // cannot be taken from this view.
                if(sid==null || check || "0".equals(sid)){
                    ListItem item = new ListItem(prop.getProperty("title", "-"), check);
                    // The item keeps its Properties so addressPanel_propertyChange can write the
                    // new sid for that address.
                    item.setAttribute("prop", prop);
                    model.addElement(item);
                }
            }

            addressPanel.getList().setModel(model);
        }
    }

    void addressPanel_propertyChange(PropertyChangeEvent e) {
        if(service_id==null) return;
       
        String propertyName=e.getPropertyName();
        // Only itemChange events are acted on; other property changes of the panel are ignored.
        if("itemChange".equals(propertyName)){
            DefaultListModel model = (DefaultListModel) addressPanel.getList().getModel();
            
            // Every shown address is rewritten, not only the changed one: ticked gets the selected
            // service id, unticked gets 0, so unticking an address with sid 7 frees it. Hidden
            // addresses keep their sid.
            for(int i=0; i<model.getSize(); i++){
                ListItem item = (ListItem) model.getElementAt(i);
                Properties prop = (Properties) item.getAttribute("prop");
                prop.setProperty("sid", item.isSelected() ? service_id : "0");
            }
        }

   }

    public boolean updateData() {
        StringBuffer buf = new StringBuffer();

        // Every loaded address is serialized as id=sid; in list order, e.g. ids 3 and 4 with sids
        // 7 and 0 give 3=7;4=0;. A missing id or sid is appended by StringBuffer as the text null.
        for(int i=0; i< parameterList.size(); i++){
            Properties prop = parameterList.elementAt(i);
            buf.append(prop.getProperty("id"));
            buf.append("=");
            buf.append(prop.getProperty("sid"));
            buf.append(";");
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateServiceInfo");
        request.setAttribute("pid", id);
        request.setContractID(cid);
        request.setAttribute("value", buf.toString());

        // Status is checked against the parent frame; the tree event below is published whether or
        // not the update succeeded.
        boolean result = ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request));

        EventBus.publish(new UpdateContractTreeEvent(mid, cid));

        return result;
    }

    /**
     * Copies an attribute only when present, because Properties, being a Hashtable, rejects null
     * values.
     */
    private static void setAttributeProperty(Properties prop, Node item, String name) {
        String value = XMLUtils.getAttributeValue(item, name, null);
        if (value != null) {
            prop.setProperty(name, value);
        }
    }
}
