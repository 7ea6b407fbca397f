/*
 * Builds a check tree of every action that a security group can be granted. setData asks the
 * server for the module list and the plugin list, then fetches each module's or plugin's action
 * document and hangs its groups and actions under a shared root. Action leaves carry keys of the
 * form "<mid>_<actionId>", and setActions, getActions and setDisabledActions pass strings of these
 * codes through to the CheckTree. In the shown usage, the caller fills the tree with setData
 * before it applies codes with setActions.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 *
 * "Все действия" - панель выбора действий и прав
 *
 */
public class ActionsPanel extends BGPanel
{
	/**
	 * Holds one leaf per visible action; the checked leaves' keys form the codes string returned
	 * by getActions.
	 */
	private CheckTree tree;
	/**
	 * Every module and plugin node is added under this node, which is the only root the tree model
	 * sees.
	 */
	private ModTreeNode rootNode = new ModTreeNode();

    public ActionsPanel()
	{
        // An id of "0" marks a container node; only action leaves get a real key as their id.
        rootNode.setAttribute("id", "0");
        rootNode.setAttribute("type", "1");
        rootNode.setText("Все действия");
        rootNode.setIcon("closed");

        // The tree wraps rootNode directly, so children added to rootNode later appear after the
        // model is reloaded.
        tree = new CheckTree(rootNode);

		jbInit();
	}

	private void jbInit()
	{
        JScrollPane treeScroll = new JScrollPane();
        treeScroll.setViewportView(tree);

		setLayout(new GridBagLayout());

		add(treeScroll, new GridBagConstraints(0, 0 ,1 ,1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Modules are loaded before plugins because buildModulesTree clears the root, and doing it in
	 * the other order would wipe out the plugin nodes. A request whose status check fails adds
	 * nothing for its part, and the tree is still reloaded.
	 */
	public void setData()
	{
    	Request request = new Request();
        request.setModule("service");
        request.setAction("Modules");

        Document doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(this, doc))
        {
	        Element modules = XMLUtils.getElement(doc, "modules");
	        buildModulesTree(modules);
        }

		request = new Request();
        request.setModule("service");
        request.setAction("Plugins");

        doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(this, doc))
        {
	        Element plugins = XMLUtils.getElement(doc, "plugins");
	        buildPluginsTree(plugins);
	    }

	    ((DefaultTreeModel)tree.getModel()).reload();
	    tree.repaint();
        // Expands the root so that the module and plugin nodes are visible right away.
        tree.expandPath(new TreePath(rootNode.getPath()));
	}

    /**
     * Построение дерева по списку модулей. Модули - это родительские ноды
     */
    private void buildModulesTree(Element modules)
    {
		// Clearing first lets setData run again without doubling the nodes.
		rootNode.removeAllChildren();

        // A kernel module with id "0" is added to the server's document itself and placed first,
        // so it is listed first and its action keys start with "0_".
        Element kernelModule = modules.getOwnerDocument().createElement("module");
        kernelModule.setAttribute("id", "0");
        kernelModule.setAttribute("name", "kernel");
        kernelModule.setAttribute("title", "Основной модуль");

        Node firstChild = modules.getFirstChild();
        if(firstChild == null)
			modules.appendChild(kernelModule);
		else
			modules.insertBefore(kernelModule, firstChild);

        NodeList childs = modules.getChildNodes();
        for(int i = 0; i < childs.getLength(); i++)
        {
            Node childNode = childs.item(i);

            // Skips text and whitespace nodes and any element other than module.
            if(childNode.getNodeType() == Element.ELEMENT_NODE && childNode.getNodeName().equals("module"))
            {
                Element module = (Element)childNode;

                String mid = module.getAttribute("id");
                String name = module.getAttribute("name");
                String title = module.getAttribute("title");

    			// Makes one server request per module, looked up by its name attribute.
    			Document doc = getModuleActions(name);
                // If no action document comes back, no node is created for the module at all.
                if(doc != null)
                {
                    // действия для модуля
 	                ModTreeNode moduleNode = new ModTreeNode();
	                moduleNode.setAttribute("id", "0");
	                moduleNode.setText(title);
	                moduleNode.setIcon("closed");

	                rootNode.add(moduleNode);

                	Element actions = XMLUtils.getElement(doc, "actions");

					// The module id becomes the prefix of every action key in this subtree.
					loadChilds(mid, actions, moduleNode);
				}
            }
        }
    }

    /**
     * Построение дерева по списку плагинов. Ноды плагинов добавляются к корневой ноде
     */
    private void buildPluginsTree(Element plugins)
    {
        NodeList childs = plugins.getChildNodes();
        for(int i = 0; i < childs.getLength(); i++)
        {
            Node childNode = childs.item(i);
            if(childNode.getNodeType() == Element.ELEMENT_NODE && childNode.getNodeName().equals("plugin"))
            {
                Element module = (Element)childNode;

                // The "p" prefix keeps plugin keys apart from module keys, so plugin uid 5 gives
                // keys like "p5_12", while a module with id 5 gives "5_12".
                String mid = "p" + module.getAttribute("uid");
                // For plugins, the id attribute is the name sent to GetModuleActions, and uid
                // supplies the key prefix.
                String name = module.getAttribute("id");
                String title = module.getAttribute("title");

    			Document doc = getModuleActions(name);
                if(doc != null)
                {
                    // действия для плагина
 	                ModTreeNode pluginNode = new ModTreeNode();
	                pluginNode.setAttribute("id", "0");

	                pluginNode.setText("Плагин " + title);
	                pluginNode.setIcon("closed");

	                rootNode.add(pluginNode);

                	Element actions = XMLUtils.getElement(doc, "actions");
					loadChilds(mid, actions, pluginNode);
				}
            }
        }
    }

    /**
     * Рекурсивное добавление действий и групп действий.
     */
    private void loadChilds(String mid, Element node, ModTreeNode treeNode)
    {
    	// категории действий
        for(Element groupNode : XMLUtils.selectElements(node, "group"))
        {
        	ModTreeNode groupTreeNode = new ModTreeNode();
            groupTreeNode.setAttribute("id", "0");
            groupTreeNode.setText(groupNode.getAttribute("title"));
            groupTreeNode.setIcon("closed");

			treeNode.add(groupTreeNode);

            // рекурсивный вызов для дочерних нод
            loadChilds(mid, groupNode, groupTreeNode);
        }

        // The set is local to one call, so duplicates are only dropped among the actions directly
        // under one element; the same key under two different groups shows up twice.
        Set<String> keySet = new HashSet<String>();

        // действия
        for(Element actionNode : XMLUtils.selectElements(node, "*[name()='action' or name()='service']"))
        {
        	String title = actionNode.getAttribute("title");

            // не делаем скрытые
			if(Utils.notEmptyString(title))
            {
				String key = mid + "_" + actionNode.getAttribute("id");
				// add returns false for a key already seen, so when "0_5" appears twice at the
				// same level only the first one becomes a leaf.
				if(keySet.add(key))
				{
	            	ModTreeNode actionTreeNode = new ModTreeNode();
	                actionTreeNode.setAttribute("id", key);
	                actionTreeNode.setText(title);
	                actionTreeNode.setIcon("leaf");
	                // Only action leaves are marked this way; container nodes never call setEn.
	                actionTreeNode.setEn(true);

	                treeNode.add(actionTreeNode);
                }
            }
        }
    }

	/**
	 * The codes string is passed unchanged to CheckTree, which defines how it is parsed.
	 */
	public void setActions(String actions)
	{
		tree.setCodes(actions);
	}

    /**
     * Passes the codes to CheckTree to mark those nodes as disabled.
     */
    public void setDisabledActions(String actions)
    {
        tree.setDisabledNode(actions);
    }

    /**
     * Returns the codes of the current tree state as built by CheckTree, which is what GroupEditor
     * sends when saving.
     */
    public String getActions()
    {
    	return tree.getCodes();
    }

    /**
     * Because result starts as null, the request always runs. With contentType "binary" the server
     * returns raw bytes, which are parsed into a DOM document.
     */
    private Document getModuleActions(String name)
	{
		Document result = null;

		if(result == null)
		{
	        Request req = new Request();
	        req.setModule("admin.bgsecure");
	        req.setAction("GetModuleActions");
	        req.setAttribute("name", name);
	        req.setAttribute("contentType", "binary");

	        byte[] data = TransferManager.getBytes(req);
	        result = XMLUtils.parseDoc(new ByteArrayInputStream(data));
		}

		return result;
	}
}
