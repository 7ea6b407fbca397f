/*
 * Swing table model base that adds a name, per-column minimum, preferred and maximum widths and a
 * per-column sortable flag to the AbstractTableModel contract. The table view reads all of these
 * when it builds its columns and row sorter.
 */
package ru.seltevo.common.client.table;

import javax.swing.table.AbstractTableModel;

/**
 * Table model
 */
public abstract class AbstractBGTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -108972844670745372L;
	protected final String name;
	public AbstractBGTableModel(String name) {
		this.name = name;
	}
	abstract public int getColumnCount();
	abstract public int getRowCount();
	abstract public Object getValueAt(int rowIndex, int columnIndex);
	abstract public Class<?> getColumnClass(int columnIndex);
	abstract public String getColumnName(int column);
	abstract public void setValueAt(Object value, int rowIndex, int columnIndex);
	/**
	 * Widths are in pixels. The table view treats a negative value as "use its default".
	 */
	abstract public int getColumnMinWidth(int column);
	abstract public int getColumnPrefferedWidth(int column);
	abstract public int getColumnMaxWidth(int column);
	abstract public boolean isColumnSortable(int column);
	public String getName() {
		return name;
	}
}
