package seltevo.billing.module.common.table;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell whose value is a button (e.g. IconButton) as that button; any other value is shown
 * as the text of a plain button.
 */
public class ButtonTableCellRenderer implements TableCellRenderer
{
	private final JButton button = new JButton();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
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
		result.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return result;
	}
}
