/*
 * Tree form of the service picker: a checkable tree under a fixed root node, rebuilt from a DOM
 * tree of module and service elements. It has the same "only used" checkbox and listener registry
 * as the list panel. buildTree mirrors the DOM recursively through addNodes, checks the service
 * matching a given id and scrolls to it. getSelectedIdList and freeAllSelection walk the same tree
 * to read or clear checked services. Only nodes tagged isService "1" count as services, so the
 * root and module nodes never appear in results.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.ActionPerformer;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ServiceEditorTreePanel extends JPanel implements ActionPerformer
{
    private CheckTree tree;
    private ModTreeNode rootNode;
    private JCheckBox showOnlyUsing = new JCheckBox("Только используемые", true);
    private transient List<ActionListener> actionListeners;
    
    /**
     * Holds the service node that matched selectedNodeId during the latest rebuild. buildTree
     * resets it to null before refilling and scrolls to it afterwards.
     */
    private ModTreeNode selectedItem = null;
    
    public ServiceEditorTreePanel()
    {
        // The root has id "0" and type "1" but no isService attribute, so the selection walks skip
        // it.
        rootNode = new ModTreeNode();
        rootNode.setAttribute("id", "0");
        rootNode.setAttribute("type", "1");
        rootNode.setText("Модули и услуги");
        rootNode.setIcon("folder_brick");
        tree = new CheckTree(rootNode);
        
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
        // Same save, fire, restore order as the list panel. Checked ids are collected before
        // listeners may rebuild the tree, then checked again through the tree's setCodes.
        showOnlyUsing.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                List<String> selectedNodes = getSelectedIdList();
                fireActionPerformed(e);
                selectNodesByIds(Utils.listToString(selectedNodes));
            }
        });
        
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Услуги "));
        add(showOnlyUsing, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(new JScrollPane(tree), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }
    
    public boolean isShowOnlyUsing()
    {
        return showOnlyUsing.getModel().isSelected();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
    }
    /**
     * If the DOM node has no children, the previous tree stays and only the reload and expansion
     * run. Otherwise the root is cleared, unchecked and refilled with one subtree per DOM child.
     * After reloading, the whole tree is expanded, and a matched service is scrolled into view.
     */
    public void buildTree(Node treeNode, String selectedNodeId)
    {
        
        if(treeNode.hasChildNodes())
        {
            rootNode.removeAllChildren();
            selectedItem = null;
            rootNode.setSel(false);
            NodeList list = treeNode.getChildNodes();
            for(int i = 0; i < list.getLength(); i++)
            {
                addNodes(rootNode, list.item(i), selectedNodeId);
            }
        }
        ((DefaultTreeModel)tree.getModel()).reload();
        
        ClientUtils.expandTree(tree, rootNode);
        
        if(selectedItem != null)
        {
            tree.scrollPathToVisible(new TreePath(selectedItem.getPath()));
        }
    }
    
    /**
     * Every DOM child becomes a tree node, with id defaulting to "-1" and title to "?". Only
     * "module" and "service" elements get an icon, and only services get isService "1". Children
     * are added before the match check. So with duplicate ids every match is checked, but
     * selectedItem ends as the last match finished in the walk. selectedNodeId must not be null.
     */
    private void addNodes(ModTreeNode treeNode, Node domNode, String selectedNodeId)
    {
        String id = XMLUtils.getAttributeValue(domNode, "id", "-1");
        String title = XMLUtils.getAttributeValue(domNode, "title", "?");
        String isService = null;
        
        String icon = null;
        
        if("module".equals(domNode.getNodeName()))
        {
            icon = "brick";
        }
        else if("service".equals(domNode.getNodeName()))
        {
            icon = "services";
            isService = "1";
        }
        
        ModTreeNode node = new ModTreeNode(title, icon);
        node.setAttribute("id", id);
        node.setAttribute("title", title);
        node.setAttribute("isService", isService);
        treeNode.add(node);
        
        NodeList list = domNode.getChildNodes();
        for(int i = 0; i < list.getLength(); i++)
        {
            addNodes(node, list.item(i), selectedNodeId);
        }
        
        if("service".equals(domNode.getNodeName()) && selectedNodeId.equals(id))
        {
            node.setSel(true);
            selectedItem = node;
        }
    }
    
    public List<String> getSelectedIdList()
    {
        List<String> list = new ArrayList<String>();
        getSelectedIdList(list, rootNode);
        return list;
    }
    
    /**
     * Walks depth-first, parent before children, and adds ids of checked service nodes only.
     * Example: root, then a module holding services 5 (checked) and 7, gives ["5"] even if the
     * module itself is checked.
     */
    private void getSelectedIdList(List<String> list, ModTreeNode node)
    {
        if(node != null)
        {
            if("1".equals(node.getAttribute("isService")) && node.isSel())
            {
                String idService = node.getAttribute("id");
                list.add(idService);
            }
            for(int i = 0; i < node.getChildCount(); i++)
            {
                getSelectedIdList(list, (ModTreeNode)node.getChildAt(i));
            }
        }
    }
    
    public void freeAllSelection()
    {
        freeAllSelection(rootNode);
    }
    
    /**
     * Only service nodes are unchecked here. A checked module or root keeps its state.
     */
    private void freeAllSelection(ModTreeNode node)
    {
        if(node != null)
        {
            if("1".equals(node.getAttribute("isService")) && node.isSel())
            {
                node.setSel(false);
            }
            for(int i = 0; i < node.getChildCount(); i++)
            {
                freeAllSelection((ModTreeNode)node.getChildAt(i));
            }
        }
    }
    
    /**
     * sids is passed unchanged to CheckTree.setCodes. The checkbox handler builds it with
     * Utils.listToString from getSelectedIdList.
     */
    public void selectNodesByIds(String sids)
    {
        tree.setCodes(sids);
    }
    
    /**
     * Same copy-on-write registry as the list panel. Removing an absent listener changes nothing.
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
     * Adding a listener that is already registered is ignored.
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
     * Runs listeners in registration order, and does nothing before the first addActionListener.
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
