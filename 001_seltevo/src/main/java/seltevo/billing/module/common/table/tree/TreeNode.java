package seltevo.billing.module.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Node of a tree table. The child list stays null until the first child is added.
 */
public abstract class TreeNode<N extends TreeNode<N>>
{
	public int id;
	/** Children of the node have been read. */
	public boolean loaded = false;
	/** The node is drawn as a folder even without children. */
	public boolean folder = false;
	public List<N> child = null;
	protected N parent = null;

	/**
	 * Value shown in the given column; column 0 is the tree column.
	 */
	public abstract Object getValueAt(int column);

	/**
	 * Nodes are read-only unless a subclass stores edited values.
	 */
	public void setValueAt(Object value, int column)
	{
	}

	/**
	 * Null keeps the tree's default icon.
	 */
	public Icon getIcon()
	{
		return null;
	}

	public N getParent()
	{
		return parent;
	}

	public void setParent(N parent)
	{
		this.parent = parent;
	}

	public int getChildCount()
	{
		return child == null ? 0 : child.size();
	}

	public N getChild(int index)
	{
		return child.get(index);
	}

	public int getIndex(Object node)
	{
		return child == null ? -1 : child.indexOf(node);
	}

	public boolean isLeaf()
	{
		return getChildCount() == 0;
	}

	@SuppressWarnings("unchecked")
	public void addChild(N node)
	{
		if(child == null)
		{
			child = new ArrayList<N>();
		}
		child.add(node);
		node.setParent((N)this);
	}

	/**
	 * Returns the index the node had, or -1 when it is not a child of this node.
	 */
	public int removeChild(N node)
	{
		int index = getIndex(node);
		if(index >= 0)
		{
			child.remove(index);
			node.setParent(null);
		}
		return index;
	}

	/**
	 * Inserts the nodes at index in their own order. The list is copied first, since it may be the
	 * child list of a node being removed.
	 */
	@SuppressWarnings("unchecked")
	public void insertChilds(int index, List<N> nodes)
	{
		if(child == null)
		{
			child = new ArrayList<N>();
		}
		List<N> list = new ArrayList<N>(nodes);
		child.addAll(index, list);
		for(N node : list)
		{
			node.setParent((N)this);
		}
	}

	/**
	 * Nodes from the root down to this one, for a TreePath.
	 */
	public Object[] getPath()
	{
		List<Object> path = new ArrayList<Object>();
		for(TreeNode<?> node = this; node != null; node = node.getParent())
		{
			path.add(0, node);
		}
		return path.toArray();
	}

	@Override
	public String toString()
	{
		Object value = getValueAt(0);
		return value == null ? "" : value.toString();
	}
}
