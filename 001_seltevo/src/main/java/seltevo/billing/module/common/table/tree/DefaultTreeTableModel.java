package seltevo.billing.module.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tree table model with fixed columns whose nodes are built from nested XML elements. The
 * selection helpers work once a JTreeTable shows the model.
 */
public class DefaultTreeTableModel<N extends TreeNode<N>> extends AbstractTreeTableModel
{
	/**
	 * Makes a node from one XML element; null skips the element and everything below it.
	 */
	public interface GetTreeNodeFromElement<N>
	{
		public N getFromElement(Element el);
	}

	private final String[] columnNames;
	private final Class<?>[] columnTypes;
	private final GetTreeNodeFromElement<N> nodeFactory;
	private JTree tree = null;

	public DefaultTreeTableModel(N root, String[] columnNames, Class<?>[] columnTypes, GetTreeNodeFromElement<N> nodeFactory)
	{
		super(root);
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.nodeFactory = nodeFactory;
	}

	/**
	 * Called by the JTreeTable that shows this model.
	 */
	void setTree(JTree tree)
	{
		this.tree = tree;
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return columnTypes[column];
	}

	@SuppressWarnings("unchecked")
	@Override
	public N getRoot()
	{
		return (N)root;
	}

	@Override
	public void load(Object source)
	{
		load((Node)source, null, false);
	}

	/**
	 * Replaces the root's children with nodes built from the child elements of node, nested as in
	 * the XML. With select set, the node whose id is selectId is then expanded to and selected.
	 */
	public void load(Node node, String selectId, boolean select)
	{
		N rootNode = getRoot();
		if(rootNode.child != null)
		{
			rootNode.child.clear();
		}
		if(node != null)
		{
			addChildren(rootNode, node);
		}
		rootNode.loaded = true;
		fireTreeStructureChanged(rootNode);
		if(select && selectId != null)
		{
			expandAndSelect(selectId);
		}
	}

	private void addChildren(N parent, Node node)
	{
		for(Node item = node.getFirstChild(); item != null; item = item.getNextSibling())
		{
			if(item.getNodeType() == Node.ELEMENT_NODE)
			{
				N child = nodeFactory.getFromElement((Element)item);
				if(child != null)
				{
					parent.addChild(child);
					addChildren(child, item);
				}
			}
		}
	}

	public Object[] getPathToRoot(N node)
	{
		return node.getPath();
	}

	public void fireTreeStructureChanged(N node)
	{
		fireTreeStructureChanged(this, getPathToRoot(node), null, null);
	}

	public void fireTreeNodeChanged(N node)
	{
		N parentNode = node.getParent();
		if(parentNode == null)
		{
			fireTreeNodesChanged(this, getPathToRoot(node), null, null);
		}
		else
		{
			fireTreeNodesChanged(this, getPathToRoot(parentNode), new int[] { parentNode.getIndex(node) }, new Object[] { node });
		}
	}

	/**
	 * Opens the node; a null node (a section that was not built) is ignored.
	 */
	public void expand(N node)
	{
		if(node != null && tree != null)
		{
			tree.expandPath(new TreePath(getPathToRoot(node)));
		}
	}

	/**
	 * Selects the node whose id equals the given text, opening its parents and scrolling to it.
	 * Nothing happens when no node has that id.
	 */
	public void expandAndSelect(String id)
	{
		if(id == null || tree == null)
		{
			return;
		}
		N node = findNode(getRoot(), id);
		if(node != null)
		{
			TreePath path = new TreePath(getPathToRoot(node));
			if(path.getParentPath() != null)
			{
				tree.expandPath(path.getParentPath());
			}
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}

	private N findNode(N node, String id)
	{
		if(id.equals(String.valueOf(node.id)))
		{
			return node;
		}
		for(int i = 0; i < node.getChildCount(); i++)
		{
			N result = findNode(node.getChild(i), id);
			if(result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * The last selected node, or null.
	 */
	@SuppressWarnings("unchecked")
	public N getSelectedNode()
	{
		if(tree == null)
		{
			return null;
		}
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (N)path.getLastPathComponent();
	}

	@SuppressWarnings("unchecked")
	public List<N> getSelectedNodes()
	{
		List<N> result = new ArrayList<N>();
		TreePath[] paths = tree == null ? null : tree.getSelectionPaths();
		if(paths != null)
		{
			for(TreePath path : paths)
			{
				result.add((N)path.getLastPathComponent());
			}
		}
		return result;
	}
}
