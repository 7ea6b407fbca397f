package seltevo.billing.module.common.table;

import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractSubPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Section of the contract card tree: a title (column 0), a short value (column 1), the sub-panel
 * class shown for the section and named attributes (e.g. "mode", "mid"). Plugins add their own
 * sections as subclasses made with the no-argument constructor.
 */
public class BGTreeNode extends TreeNode<BGTreeNode>
{
	private static final Logger log = Logger.getLogger(BGTreeNode.class);

	protected String title;
	protected String value;
	protected Class<? extends ContractSubPanel> panelClass;
	protected String iconName;
	/** The value column may be edited in place. */
	protected boolean editable = false;

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private List<BGTreeNode> groupNode = null;
	private ContractSubPanel panel = null;

	protected BGTreeNode()
	{
		this("", "", null, null);
	}

	public BGTreeNode(String title, String value)
	{
		this(title, value, null, null);
	}

	public BGTreeNode(String title, String value, Class<? extends ContractSubPanel> panelClass)
	{
		this(title, value, panelClass, null);
	}

	/**
	 * icon is the name of an image of the client's img folder, null for the tree's default icon.
	 */
	public BGTreeNode(String title, String value, Class<? extends ContractSubPanel> panelClass, String icon)
	{
		this.title = title;
		this.value = value;
		this.panelClass = panelClass;
		this.iconName = icon;
		this.loaded = true;
	}

	@Override
	public Object getValueAt(int column)
	{
		switch(column)
		{
			case 0:
				return title;
			case 1:
				return value;
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int column)
	{
		if(column == 1)
		{
			setValue(value == null ? "" : value.toString());
		}
	}

	@Override
	public Icon getIcon()
	{
		return iconName != null ? ClientUtils.getIcon(iconName) : null;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	/**
	 * Nodes of one group (this node among them) show one shared sub-panel.
	 */
	public void setGroupNode(List<BGTreeNode> groupNode)
	{
		this.groupNode = groupNode;
	}

	public void removeChilds()
	{
		if(child != null)
		{
			for(BGTreeNode node : child)
			{
				node.setParent(null);
			}
			child.clear();
		}
	}

	/**
	 * Shows the section's sub-panel in the card panel and returns it; null for a node without a
	 * panel class. A sub-panel is made once and then reused: by the nodes of a group, and by all
	 * nodes of the same class (its card name is the class name), so a rebuilt node finds the panel
	 * of the node it replaced.
	 */
	public ContractSubPanel showComponent(JPanel cardPanel, CardLayout cardLayout, ContractEditor editor)
	{
		if(panelClass == null)
		{
			return null;
		}
		String card = panelClass.getName();
		if(panel == null && groupNode != null)
		{
			for(BGTreeNode node : groupNode)
			{
				if(node.panel != null)
				{
					panel = node.panel;
					break;
				}
			}
		}
		if(panel == null)
		{
			for(Component component : cardPanel.getComponents())
			{
				if(card.equals(component.getName()) && panelClass.isInstance(component))
				{
					panel = (ContractSubPanel)component;
					break;
				}
			}
		}
		if(panel == null)
		{
			try
			{
				panel = panelClass.getDeclaredConstructor().newInstance();
			}
			catch(Exception e)
			{
				log.error("can't create " + card, e);
				return null;
			}
			panel.setParentComponent(editor);
			panel.setName(card);
			cardPanel.add(panel, card);
		}
		cardLayout.show(cardPanel, card);
		return panel;
	}

	/**
	 * The node was selected in the tree: its sub-panel is shown.
	 */
	public ContractSubPanel actionPerformed(TreeSelectionEvent e, JPanel cardPanel, CardLayout cardLayout, ContractEditor editor)
	{
		return showComponent(cardPanel, cardLayout, editor);
	}
}
