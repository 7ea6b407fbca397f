package seltevo.billing.module.common.table.tree;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose tree column (the column of class TreeTableModel) draws a JTree; one table row is
 * one visible tree row. Table and tree share one selection.
 */
public class JTreeTable extends JTable
{
	protected TreeTableCellRenderer tree;
	private final TreeTableSelectionModel selectionWrapper;

	public JTreeTable(TreeTableModel treeTableModel)
	{
		super();
		tree = new TreeTableCellRenderer(treeTableModel);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);

		super.setModel(new TreeTableModelAdapter(treeTableModel));

		selectionWrapper = new TreeTableSelectionModel(tree);
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		setShowGrid(false);
		setIntercellSpacing(new java.awt.Dimension(0, 0));
		tree.setRowHeight(getRowHeight());

		if(treeTableModel instanceof DefaultTreeTableModel)
		{
			((DefaultTreeTableModel<?>)treeTableModel).setTree(tree);
		}

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				toggleOnHandle(e);
			}
		});
	}

	/**
	 * A left click in the tree column left of a node's label (on its handle) opens or closes the
	 * node.
	 */
	private void toggleOnHandle(MouseEvent e)
	{
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if(!SwingUtilities.isLeftMouseButton(e) || row < 0 || column < 0 || getColumnClass(column) != TreeTableModel.class)
		{
			return;
		}
		TreePath path = tree.getPathForRow(row);
		Rectangle bounds = tree.getRowBounds(row);
		if(path == null || bounds == null || tree.getModel().isLeaf(path.getLastPathComponent()))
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

	/**
	 * Shows the menu on the platform's popup click, selecting the row under the mouse first when it
	 * is not already selected.
	 */
	public void addPopupMenu(final JPopupMenu menu)
	{
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopup(e);
			}

			private void showPopup(MouseEvent e)
			{
				if(!e.isPopupTrigger() || !isEnabled())
				{
					return;
				}
				int row = rowAtPoint(e.getPoint());
				if(row >= 0 && !isRowSelected(row))
				{
					setRowSelectionInterval(row, row);
				}
				menu.show(JTreeTable.this, e.getX(), e.getY());
			}
		});
	}

	/**
	 * Repaints rows after the tree changed its visible rows, keeping the tree's selection.
	 */
	private void treeRowsChanged()
	{
		TreeTableModelAdapter adapter = (TreeTableModelAdapter)getModel();
		selectionWrapper.updatingListSelectionModel = true;
		try
		{
			adapter.fireTableDataChanged();
		}
		finally
		{
			selectionWrapper.updatingListSelectionModel = false;
		}
		selectionWrapper.resetRowSelection();
	}

	/**
	 * Table model over the rows the tree currently shows.
	 */
	private class TreeTableModelAdapter extends AbstractTableModel
	{
		private final TreeTableModel treeTableModel;

		TreeTableModelAdapter(TreeTableModel treeTableModel)
		{
			this.treeTableModel = treeTableModel;

			tree.addTreeExpansionListener(new TreeExpansionListener()
			{
				@Override
				public void treeExpanded(TreeExpansionEvent event)
				{
					treeRowsChanged();
				}

				@Override
				public void treeCollapsed(TreeExpansionEvent event)
				{
					treeRowsChanged();
				}
			});

			// The tree updates its rows in its own listener, which may run after this one, so the
			// table follows later.
			treeTableModel.addTreeModelListener(new TreeModelListener()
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
		}

		private void delayedRowsChanged()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					treeRowsChanged();
				}
			});
		}

		private Object nodeForRow(int row)
		{
			TreePath path = tree.getPathForRow(row);
			return path == null ? null : path.getLastPathComponent();
		}

		@Override
		public int getColumnCount()
		{
			return treeTableModel.getColumnCount();
		}

		@Override
		public String getColumnName(int column)
		{
			return treeTableModel.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return treeTableModel.getColumnClass(column);
		}

		@Override
		public int getRowCount()
		{
			return tree.getRowCount();
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Object node = nodeForRow(row);
			return node == null ? null : treeTableModel.getValueAt(node, column);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			Object node = nodeForRow(row);
			return node != null && treeTableModel.isCellEditable(node, column);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			Object node = nodeForRow(row);
			if(node != null)
			{
				treeTableModel.setValueAt(value, node, column);
			}
		}
	}

	/**
	 * The tree, painted one row at a time into the cells of the tree column.
	 */
	protected class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		private int visibleRow;

		TreeTableCellRenderer(TreeTableModel model)
		{
			super(model);
			setCellRenderer(new NodeRenderer());
		}

		@Override
		public void updateUI()
		{
			super.updateUI();
			if(getCellRenderer() != null && !(getCellRenderer() instanceof NodeRenderer))
			{
				setCellRenderer(new NodeRenderer());
			}
		}

		/**
		 * The tree is as tall as the table; paint shifts it so the wanted row lands in the cell.
		 */
		@Override
		public void setBounds(int x, int y, int w, int h)
		{
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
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
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			setFont(table.getFont());
			visibleRow = row;
			return this;
		}
	}

	/**
	 * Shows the node's own icon when it has one, with the table's selection colours.
	 */
	private class NodeRenderer extends DefaultTreeCellRenderer
	{
		NodeRenderer()
		{
			setBorderSelectionColor(null);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			setTextSelectionColor(JTreeTable.this.getSelectionForeground());
			setBackgroundSelectionColor(JTreeTable.this.getSelectionBackground());
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, false);
			if(value instanceof TreeNode && ((TreeNode<?>)value).getIcon() != null)
			{
				setIcon(((TreeNode<?>)value).getIcon());
			}
			return this;
		}
	}

	/**
	 * Editor of the tree column: the tree is not edited in place.
	 */
	private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			return tree;
		}

		@Override
		public Object getCellEditorValue()
		{
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			return false;
		}
	}
}
