package ru.seltevo.common.client.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Tree model over nodes that list their children. The whole tree is replaced with setData.
 */
public class BGTreeModel<N extends TreeNode<N>> implements TreeModel
{
	protected final String name;
	protected final Class<N> nodeClass;
	protected N root = null;
	/** The tree showing the model, set by the tree. */
	protected JTree tree = null;
	protected EventListenerList listenerList = new EventListenerList();

	public BGTreeModel(String name)
	{
		this(name, null);
	}

	public BGTreeModel(String name, Class<N> nodeClass)
	{
		this.name = name;
		this.nodeClass = nodeClass;
	}

	public void setData(N rootNode)
	{
		this.root = rootNode;
		fireTreeStructureChanged(this, rootNode != null ? new Object[] { rootNode } : null, null, null);
	}

	/**
	 * Icon of the node; null keeps the tree's default.
	 */
	public Icon getIcon(N value)
	{
		return null;
	}

	@Override
	public N getRoot()
	{
		return root;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getChild(Object parent, int index)
	{
		return ((N)parent).getChildren().get(index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getChildCount(Object parent)
	{
		List<N> children = ((N)parent).getChildren();
		return children == null ? 0 : children.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		if(parent == null || child == null)
		{
			return -1;
		}
		List<N> children = ((N)parent).getChildren();
		return children == null ? -1 : children.indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return getChildCount(node) == 0;
	}

	/**
	 * Nodes are not edited through the tree.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	/**
	 * Path from start down to node, empty when node is not in that subtree.
	 */
	public Object[] findPath(N node, N start)
	{
		List<N> path = new ArrayList<N>();
		if(start != null && findPath(node, start, path))
		{
			return path.toArray();
		}
		return new Object[0];
	}

	private boolean findPath(N node, N current, List<N> path)
	{
		path.add(current);
		if(current == node)
		{
			return true;
		}
		List<N> children = current.getChildren();
		if(children != null)
		{
			for(N child : children)
			{
				if(findPath(node, child, path))
				{
					return true;
				}
			}
		}
		path.remove(path.size() - 1);
		return false;
	}

	/**
	 * Path from start down to the first node (depth first) with this id, empty when there is none.
	 * The array's element class is nodeClass, or the nearest class all nodes of the path share.
	 */
	@SuppressWarnings("unchecked")
	public N[] findPath(int id, N start)
	{
		List<N> path = new ArrayList<N>();
		if(start == null || !findPath(id, start, path))
		{
			path.clear();
		}
		Class<?> type = nodeClass;
		if(type == null)
		{
			type = start != null ? start.getClass() : TreeNode.class;
			for(N node : path)
			{
				while(!type.isInstance(node))
				{
					type = type.getSuperclass();
				}
			}
		}
		return path.toArray((N[])Array.newInstance(type, path.size()));
	}

	private boolean findPath(int id, N current, List<N> path)
	{
		path.add(current);
		if(current instanceof Id && ((Id)current).getId() == id)
		{
			return true;
		}
		List<N> children = current.getChildren();
		if(children != null)
		{
			for(N child : children)
			{
				if(findPath(id, child, path))
				{
					return true;
				}
			}
		}
		path.remove(path.size() - 1);
		return false;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		listenerList.remove(TreeModelListener.class, l);
	}

	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for(TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
		{
			l.treeNodesChanged(e);
		}
	}

	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for(TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
		{
			l.treeStructureChanged(e);
		}
	}
}
