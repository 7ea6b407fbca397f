package seltevo.billing.module.common.table.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Tree table model over TreeNode objects. Subclasses give the columns and fill the tree in load.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	protected TreeNode<?> root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(TreeNode<?> root)
	{
		this.root = root;
	}

	/**
	 * Fills the tree from the source (XML text, stream or DOM node, as the subclass reads it).
	 */
	public abstract void load(Object source);

	/**
	 * Drops all children of the root.
	 */
	public void clear()
	{
		if(root.child != null)
		{
			root.child.clear();
		}
		fireTreeStructureChanged(this, new Object[] { root }, null, null);
	}

	@Override
	public Object getRoot()
	{
		return root;
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		return ((TreeNode<?>)parent).getChild(index);
	}

	@Override
	public int getChildCount(Object parent)
	{
		return ((TreeNode<?>)parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		return ((TreeNode<?>)parent).getIndex(child);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return ((TreeNode<?>)node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		setValueAt(newValue, path.getLastPathComponent(), 0);
	}

	@Override
	public Object getValueAt(Object node, int column)
	{
		return ((TreeNode<?>)node).getValueAt(column);
	}

	/**
	 * The tree column is "editable" so that it takes the clicks that open and close nodes; other
	 * columns are read-only.
	 */
	@Override
	public boolean isCellEditable(Object node, int column)
	{
		return getColumnClass(column) == TreeTableModel.class;
	}

	@Override
	public void setValueAt(Object value, Object node, int column)
	{
		((TreeNode<?>)node).setValueAt(value, column);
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

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for(TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
		{
			l.treeNodesInserted(e);
		}
	}

	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for(TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
		{
			l.treeNodesRemoved(e);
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
