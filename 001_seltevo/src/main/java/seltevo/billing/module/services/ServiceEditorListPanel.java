/*
 * Service picker used by ServiceEditor: a multi-select list filled from service elements, plus an
 * "only used" checkbox whose toggles are forwarded to registered ActionListeners. ServiceEditor
 * listens and reloads the list from the server. The checkbox handler saves the selected ids before
 * that reload and hands them back afterwards, so choices carry across a filter change. Selection
 * is read and written as id strings through the list's value methods.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.ActionPerformer;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;

public class ServiceEditorListPanel extends JPanel implements ActionPerformer
{
    private BGControlPanelListSelect serviceList = new BGControlPanelListSelect(5);
    private JCheckBox showOnlyUsing = new JCheckBox("Только используемые", true);
    private transient List<ActionListener> actionListeners;
    
    public ServiceEditorListPanel()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Услуги "));
        add(showOnlyUsing, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // The order matters here. Ids are captured before fireActionPerformed because a listener
        // may replace the list model and with it the selection. They are passed back through
        // selectByIds afterwards.
        showOnlyUsing.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                List<String> selectedItems = getSelectedIdList();
                fireActionPerformed(e);
                selectByIds(Utils.listToString(selectedItems));
            }
        });
        add(new JScrollPane(serviceList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }
    
    public boolean isShowOnlyUsing()
    {
        return showOnlyUsing.getModel().isSelected();
    }
    
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        serviceList.setEnabled(enabled);
    }
    
    /**
     * getElementsByTagName finds service elements at any depth under treeNode, so modules are
     * flattened away. Services appear in document order, each showing its title and carrying its
     * id. treeNode must be an Element. The model is replaced as a whole, which drops the old
     * selection. The panel is re-enabled on every rebuild, undoing an earlier setEnabled(false).
     */
    public void buildList(Node treeNode, String selectedNodeId)
    {
        NodeList list = ((Element)treeNode).getElementsByTagName("service");
        DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < list.getLength(); i++)
        {
            Element itemEl = (Element)list.item(i);
            ListItem item = new ListItem(itemEl.getAttribute("title"));
            item.setAttribute("id", itemEl.getAttribute("id"));
            model.addElement(item);
        }
        serviceList.getList().setModel(model);
        setEnabled(true);
    }
    
    public List<String> getSelectedIdList()
    {
        return Utils.stringToList(serviceList.getListValues());
    }
    
    public void freeAllSelection()
    {
        serviceList.setListItemSelected(false);
    }
    
    public void selectByIds(String sids)
    {
        serviceList.setListValues(sids);
    }
    
    /**
     * Listeners are kept copy-on-write: add and remove build a new list and swap the reference.
     * That way fireActionPerformed can walk the list it read while another thread changes
     * registrations. Removing a listener that is not registered does nothing.
     */
    public synchronized void removeActionListener(ActionListener l)
    {
        if(actionListeners != null && actionListeners.contains(l))
        {
            List<ActionListener> v = new ArrayList<ActionListener>();
            v.addAll(actionListeners);
            v.remove(l);
            actionListeners = v;
        }
    }
    
    /**
     * A listener already present is not added twice. The field stays null until the first add.
     */
    public synchronized void addActionListener(ActionListener l)
    {
        List<ActionListener> v = new ArrayList<ActionListener>();
        if(actionListeners != null)
        {
            v.addAll(actionListeners);
        }
        if(!v.contains(l))
        {
            v.add(l);
            actionListeners = v;
        }
    }
    
    /**
     * Listeners run in registration order. With none registered, this does nothing.
     */
    public void fireActionPerformed(ActionEvent e)
    {
        if(actionListeners != null)
        {
            for(ActionListener actionListener : actionListeners)
            {
                actionListener.actionPerformed(e);
            }
        }
    }
}
