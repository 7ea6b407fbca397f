package ru.seltevo.common.client.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.table.BasicBGTableModel;
import ru.seltevo.common.model.TreeNode;

/**
 * Model of a tree table: a tree of N nodes under root, and a table whose rows are the rows the
 * tree shows (so it needs the AbstractBGUTreeTable that draws it). Columns are added in
 * initColumns as for other table models; column 0 is drawn as the tree.
 */
public abstract class BGTreeTableModel<N extends TreeNode<N>> extends BasicBGTableModel<N> implements TreeModel
{
	protected N root = null;
	/** The tree of the tree table showing this model. */
	JTree tree = null;

	public BGTreeTableModel(String identifier)
	{
		super(identifier);
	}

	@Override
	public N getRoot()
	{
		return root;
	}

	/**
	 * Replaces the whole tree.
	 */
	public void setRoot(N root)
	{
		this.root = root;
		TreeModelEvent e = new TreeModelEvent(this, root != null ? new Object[] { root } : null);
		for(TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
		{
			l.treeStructureChanged(e);
		}
	}

	@SuppressWarnings("unchecked")
	N getNode(int row)
	{
		TreePath path = tree == null ? null : tree.getPathForRow(row);
		return path == null ? null : (N)path.getLastPathComponent();
	}

	@Override
	public int getRowCount()
	{
		return tree == null ? 0 : tree.getRowCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		N node = getNode(rowIndex);
		return node == null ? null : getValue(node, columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		N node = getNode(rowIndex);
		if(node != null)
		{
			setValue(node, columnIndex, value);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	/**
	 * The last selected node, or null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public N getSelectedRow()
	{
		TreePath path = tree == null ? null : tree.getSelectionPath();
		return path == null ? null : (N)path.getLastPathComponent();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<N> getSelectedRows()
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

	// ------------------------------------------------------------------ TreeModel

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
	 * Values are edited through the table columns, not through the tree.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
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
}
