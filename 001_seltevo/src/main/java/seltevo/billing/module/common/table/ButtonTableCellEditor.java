package seltevo.billing.module.common.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Lets a button held in a cell be pressed. The button is put in the cell on the first click and
 * taken away once it fired; the cell value is never written back, so the table model sees no
 * change. The click itself is handled by the table's mouse listeners.
 */
public class ButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private final JButton button = new JButton();
	private Object value;

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		this.value = value;
		AbstractButton result;
		if(value instanceof AbstractButton)
		{
			result = (AbstractButton)value;
		}
		else
		{
			button.setText(value == null ? "" : value.toString());
			result = button;
		}
		if(!Arrays.asList(result.getActionListeners()).contains(this))
		{
			result.addActionListener(this);
		}
		return result;
	}

	@Override
	public Object getCellEditorValue()
	{
		return value;
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		return true;
	}

	@Override
	public boolean stopCellEditing()
	{
		cancelCellEditing();
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		cancelCellEditing();
	}
}
