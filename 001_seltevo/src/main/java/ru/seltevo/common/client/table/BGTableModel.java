/*
 * Keeps table rows as a list of objects of type K and shows them through the column accessors of
 * BasicBGTableModel, with getValueAt and setValueAt going from a model row to its object and then
 * to a column. setData swaps in a copy of a new list and can restore the selection afterwards,
 * matching rows by their Id value when K implements Id and by equals otherwise. Selection helpers
 * translate between view and model indices through the table's row sorter. The move and delete
 * helpers act on the single selected row and fire table events so the attached table repaints.
 */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.common.model.Id;

public abstract class BGTableModel<K> extends BasicBGTableModel<K> {
	/**
	 * Holds rows in model order; setData replaces this list with a new one rather than refilling
	 * it.
	 */
	List<K> rows = new ArrayList<K>();
	/**
	 * Default for setData(List), fixed by the constructor.
	 */
	private boolean keepSelection;

	public BGTableModel(String identifier) {
		this(identifier, null, true);
	}

	public BGTableModel(String identifier, Class<K> clazz) {
		this(identifier, clazz, true);
	}

	public BGTableModel(String identifier, Class<K> clazz, boolean keepSelection) {
		super(identifier, clazz);
		this.keepSelection = keepSelection;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		return getValue(rows.get(rowIndex), columnIndex);
	}

	@Override
	public final void setValueAt(Object value, int rowIndex, int columnIndex) {
		columns.get(columnIndex).setValue(rows.get(rowIndex), value);
	}

	public void setData(List<K> data) {
		setData(data, keepSelection);
	}

	@SuppressWarnings("unchecked")
	public void setData(List<K> data0, boolean keepSelection) {
		List<K> selected;
		// The selection is read before the rows change, because it is held as view indices into
		// the old rows. It is rebuilt against the new rows afterwards.
		if (keepSelection) {
			selected = getSelectedRows();
			if ((clazz != null) && Id.class.isAssignableFrom(clazz)) {
				// Ids are taken from the old selection, since the new list may hold different
				// objects for the same records.
				Set<Integer> selectedIdSet = Id.newIdSet((List<? extends Id>) selected);
				selected.clear();
				selected = null;
				setData0(data0);
				data0 = null;
				setSelectedRows(selectedIdSet);
			} else {
				setData0(data0);
				data0 = null;
				setSelectedRows(selected);
			}
		} else
			setData0(data0);
	}

	private void setData0(List<K> data) {
		List<K> copy = new ArrayList<K>(data);
		rows.clear();
		// Clearing also empties any list a caller got earlier from getRows. The new list is
		// a copy, so later changes to data do not reach the model.
		rows = copy;
		fireTableDataChanged();
	}

	public List<K> getSelectedRows() {

		List<K> result = new ArrayList<K>();
		// These are view indices, which differ from model indices when the table is sorted.
		int rows[] = table.getSelectedRows();
		// Если присутствует RowSorter, надо получить модельные индексы выбранных
		// строк
		if (table.getRowSorter() != null) {
			// With a sorter, view row 0 may be model row 5, so each index is converted before
			// reading rows.
			for (int i = 0, size = rows.length; i < size; i++) {
				result.add(this.rows.get(table.getRowSorter().convertRowIndexToModel(rows[i])));
			}
			return result;
		} else {
			for (int i = 0, size = rows.length; i < size; i++) {
				result.add(this.rows.get(rows[i]));
			}
			return result;
		}

	}

	public K getSelectedRow() {

		int row = table.getSelectedRow();
		if (row >= 0) {
			if (table.getRowSorter() != null) {
				return rows.get(table.getRowSorter().convertRowIndexToModel(row));
			}
			return rows.get(row);
		}
		return null;
	}

	public void setSelectedRows(Set<Integer> selected) {
		if (!Id.class.isAssignableFrom(clazz))
			throw new IllegalStateException();
		ListSelectionModel selectionModel = table.getSelectionModel();
		// Clearing happens before adjusting is switched on, so listeners get it as its own change.
		// The added intervals then arrive as one adjusting run that ends with
		// setValueIsAdjusting(false).
		selectionModel.clearSelection();
		selectionModel.setValueIsAdjusting(true);

		for (int i = 0, size = rows.size(); i < size; i++) {
			// Ids with no matching row are ignored, and rows whose id is not in the set stay
			// unselected.
			if (selected.contains(((Id) rows.get(i)).getId())) {
				if (table.getRowSorter() != null) {
					int row = table.getRowSorter().convertRowIndexToView(i);
					selectionModel.addSelectionInterval(row, row);
				} else
					selectionModel.addSelectionInterval(i, i);
			}
		}
		selectionModel.setValueIsAdjusting(false);
	}

	public void setSelectedRows(List<K> selected) {
		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.clearSelection();
		selectionModel.setValueIsAdjusting(true);

		// Matching uses equals and hashCode of K, so a new object equal to an old one is selected
		// again.
		Set<K> set = new HashSet<K>(selected);
		for (int i = 0, size = rows.size(); i < size; i++) {
			if (set.contains(rows.get(i))) {
				if (table.getRowSorter() != null) {
					int row = table.getRowSorter().convertRowIndexToView(i);
					selectionModel.addSelectionInterval(row, row);
				} else
					selectionModel.addSelectionInterval(i, i);
			}
		}
		selectionModel.setValueIsAdjusting(false);
	}

	/**
	 * Selects the row whose id equals id and drops any other selection.
	 */
	public void setSelectedRow(Integer id) {
		if (!Id.class.isAssignableFrom(clazz))
			throw new IllegalStateException();
		setSelectedRows(Collections.<Integer> singleton(id));
	}

	public void setSelectedRow(K k) {
		setSelectedRows(Collections.<K> singletonList(k));
	}

	public List<K> getRows() {
		return rows;
	}

	/** The model index of the selected row, or -1 when none is selected. */
	private int selectedModelRow() {
		int row = table.getSelectedRow();
		return row >= 0 ? table.convertRowIndexToModel(row) : -1;
	}

	public void upSelectedRow() {
		int row = selectedModelRow();
		// Returns when nothing is selected (-1) or when the first row is selected (0).
		if (row < 1)
			return;
		// Example: rows [a, b, c] with b at model row 1 become [b, a, c], and b is selected again
		// at its new place.
		int newRow = row - 1;
		K left = rows.get(newRow);
		K right = rows.get(row);
		rows.set(newRow, right);
		rows.set(row, left);
		fireTableRowsUpdated(newRow, row);
		setSelectedRow(right);
	}

	public void downSelectedRow() {
		int row = selectedModelRow();
		// With three rows, a selected row 2 is the last one (2 > 1) and stays where it is.
		if (row < 0 || row > (getRowCount() - 2))
			return;
		int newRow = row + 1;
		K left = rows.get(newRow);
		K right = rows.get(row);
		rows.set(row, left);
		rows.set(newRow, right);
		fireTableRowsUpdated(row, newRow);
		setSelectedRow(right);
	}

	public void deleteSelectedRow() {
		int row = selectedModelRow();
		if (row < 0)
			return;
		// The dialog is placed relative to the table's parent component.
		int res = JOptionPane.showConfirmDialog(table.getParent(), "Удалить выбранную строку?", "Удаление строки",
				JOptionPane.YES_NO_OPTION);
		// Closing the dialog or answering No keeps the row.
		if (res == JOptionPane.YES_OPTION) {
			rows.remove(row);
			fireTableDataChanged();
		}

	}

	@Override
	public Object getValue(K val, int column) {
		return super.getValue(val, column);
	}

	public void addRow(K val) {
		rows.add(val);
		fireTableDataChanged();
	}
	
	public void deleteRow(K val) {
		// Removes only the first element equal to val, and the event fires even when nothing
		// matched.
		rows.remove(val);
		fireTableDataChanged();
	}	

}
