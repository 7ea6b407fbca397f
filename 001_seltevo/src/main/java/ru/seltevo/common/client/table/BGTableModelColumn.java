/*
 * Describes one table column: its key name, title, value class, width limits and sort flag, plus
 * an optional renderer. Subclasses decide how this column's value is read from and written to a
 * row object of type K.
 */
package ru.seltevo.common.client.table;

import javax.swing.table.TableCellRenderer;

public abstract class BGTableModelColumn<K> {

	/**
	 * Package-visible, so the table models read these fields directly.
	 */
	final String name;
	final String title;
	final Class<?> clazz;
	final boolean sortable;
	final int minWidth;
	final int prefferedWidth;
	final int maxWidth;
	private TableCellRenderer tableCellRenderer = null;

	public BGTableModelColumn(String name, String title, Class<?> clazz,
			int minWidth, int prefferedWidth, int maxWidth, boolean sortable) {
		this.name = name;
		this.title = title;
		this.clazz = clazz;
		this.minWidth = minWidth;
		this.prefferedWidth = prefferedWidth;
		this.maxWidth = maxWidth;
		this.sortable = sortable;
	}

	public TableCellRenderer getTableCellRenderer() {
		return tableCellRenderer;
	}

	public void setTableCellRenderer(TableCellRenderer tableCellRenderer) {
		this.tableCellRenderer = tableCellRenderer;
	}

	public abstract Object getValue(K val);
	public abstract void setValue(K entry, Object value);

}
