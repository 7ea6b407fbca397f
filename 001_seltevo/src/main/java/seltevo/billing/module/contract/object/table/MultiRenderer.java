package seltevo.billing.module.contract.object.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of the value column of the object parameter table: a flag (Boolean, type 5) is drawn
 * as a checkbox, any other value as text, to match MultiEditor.
 */
class MultiRenderer
	implements TableCellRenderer
{
	private final JCheckBox checkBox = new JCheckBox();
	private final DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();

	public MultiRenderer()
	{
		checkBox.setHorizontalAlignment( SwingConstants.CENTER );
		checkBox.setBorderPainted( false );
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		if( value instanceof Boolean )
		{
			checkBox.setSelected( (Boolean)value );
			checkBox.setFont( table.getFont() );
			checkBox.setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
			checkBox.setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
			return checkBox;
		}
		return textRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
	}
}
