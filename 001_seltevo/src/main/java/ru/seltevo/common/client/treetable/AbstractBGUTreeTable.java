package ru.seltevo.common.client.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

import seltevo.billing.module.common.table.tree.TreeTableSelectionModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.model.TreeNode;

/**
 * Table over a BGTreeTableModel whose column 0 draws the tree; one table row is one visible tree
 * row, and table and tree share one selection. A click left of a node's label opens or closes
 * it.
 */
public class AbstractBGUTreeTable<C> extends AbstractBGUTable<C>
{
	protected final TreeRenderer tree;
	private final BGTreeTableModel<?> treeModel;
	private final TreeTableSelectionModel selection;
	/** Set while many rows open or close at once; the table is told once at the end. */
	private boolean batch = false;

	public <N extends TreeNode<N>> AbstractBGUTreeTable(BGTreeTableModel<N> model)
	{
		super(model);
		this.treeModel = model;

		tree = new TreeRenderer(model);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		tree.setRowHeight(getRowHeight());
		model.tree = tree;

		selection = new TreeTableSelectionModel(tree);
		tree.setSelectionModel(selection);
		setSelectionModel(selection.getListSelectionModel());

		tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			@Override
			public void treeExpanded(TreeExpansionEvent event)
			{
				rowsChanged();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event)
			{
				rowsChanged();
			}
		});
		// the tree updates its rows in its own listener, which may run after this one
		model.addTreeModelListener(new TreeModelListener()
		{
			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
				delayedRowsChanged();
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
				delayedRowsChanged();
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
				delayedRowsChanged();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
				delayedRowsChanged();
			}
		});

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				toggleOnHandle(e);
			}
		});

		rowsChanged();
	}

	public JTree getTree()
	{
		return tree;
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if(tree != null && tree.getRowHeight() != rowHeight)
		{
			tree.setRowHeight(rowHeight);
		}
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		if(convertColumnIndexToModel(column) == 0)
		{
			return tree;
		}
		return super.getCellRenderer(row, column);
	}

	public TreePath getSelectionPath()
	{
		return tree.getSelectionPath();
	}

	public void setSelectionPath(TreePath path)
	{
		tree.setSelectionPath(path);
	}

	public void expandPath(TreePath path)
	{
		tree.expandPath(path);
	}

	public void scrollPathToVisible(TreePath path)
	{
		tree.makeVisible(path);
		int row = tree.getRowForPath(path);
		if(row >= 0)
		{
			scrollRectToVisible(getCellRect(row, 0, true));
		}
	}

	/**
	 * Opens every node.
	 */
	public void expand()
	{
		batch = true;
		try
		{
			for(int row = 0; row < tree.getRowCount(); row++)
			{
				tree.expandRow(row);
			}
		}
		finally
		{
			batch = false;
		}
		rowsChanged();
	}

	/**
	 * Closes every node; a shown root stays open, so its children remain visible.
	 */
	public void collapse()
	{
		batch = true;
		try
		{
			int last = tree.isRootVisible() ? 1 : 0;
			for(int row = tree.getRowCount() - 1; row >= last; row--)
			{
				tree.collapseRow(row);
			}
		}
		finally
		{
			batch = false;
		}
		rowsChanged();
	}

	private void toggleOnHandle(MouseEvent e)
	{
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if(!SwingUtilities.isLeftMouseButton(e) || !isEnabled() || row < 0 || column < 0 || convertColumnIndexToModel(column) != 0)
		{
			return;
		}
		TreePath path = tree.getPathForRow(row);
		Rectangle bounds = tree.getRowBounds(row);
		if(path == null || bounds == null || treeModel.isLeaf(path.getLastPathComponent()))
		{
			return;
		}
		if(e.getX() - getCellRect(row, column, true).x < bounds.x)
		{
			if(tree.isExpanded(path))
			{
				tree.collapsePath(path);
			}
			else
			{
				tree.expandPath(path);
			}
		}
	}

	/**
	 * The visible tree rows changed: the table takes the new rows, keeping the tree's selection.
	 */
	private void rowsChanged()
	{
		if(batch)
		{
			return;
		}
		selection.updatingListSelectionModel = true;
		try
		{
			treeModel.fireTableDataChanged();
		}
		finally
		{
			selection.updatingListSelectionModel = false;
		}
		selection.resetRowSelection();
	}

	private void delayedRowsChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				rowsChanged();
			}
		});
	}

	/**
	 * The tree, painted one row at a time into the cells of column 0. Node text is the model's
	 * value of column 0.
	 */
	protected class TreeRenderer extends JTree implements TableCellRenderer
	{
		private int visibleRow;

		TreeRenderer(BGTreeTableModel<?> model)
		{
			super(model);
			DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
			renderer.setBorderSelectionColor(null);
			setCellRenderer(renderer);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Object text = value == null ? null : ((BGTreeTableModel)treeModel).getValue(value, 0);
			return text == null ? "" : text.toString();
		}

		/**
		 * The tree is as tall as the table; paint shifts it so the wanted row lands in the cell.
		 */
		@Override
		public void setBounds(int x, int y, int w, int h)
		{
			super.setBounds(x, 0, w, AbstractBGUTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g)
		{
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setFont(table.getFont());
			if(getCellRenderer() instanceof DefaultTreeCellRenderer)
			{
				DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)getCellRenderer();
				renderer.setTextSelectionColor(table.getSelectionForeground());
				renderer.setBackgroundSelectionColor(table.getSelectionBackground());
			}
			visibleRow = row;
			return this;
		}
	}
}
