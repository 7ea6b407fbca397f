package seltevo.billing.module.common.table.tree;

import javax.swing.tree.TreeModel;

/**
 * Tree model that also answers for table columns. A column whose class is TreeTableModel.class is
 * drawn as the tree.
 */
public interface TreeTableModel extends TreeModel
{
	public int getColumnCount();

	public String getColumnName(int column);

	public Class<?> getColumnClass(int column);

	public Object getValueAt(Object node, int column);

	public boolean isCellEditable(Object node, int column);

	public void setValueAt(Object value, Object node, int column);
}
