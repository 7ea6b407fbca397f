package seltevo.billing.module.contract;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of the value column of the contract parameter table: a flag (Boolean, type 5) is drawn
 * as a checkbox, any other value as text, with the full text as tooltip for long values.
 */
public class MultiRenderer
	implements TableCellRenderer
{
	private final JCheckBox checkBox = new JCheckBox();
	private final DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();

	/**
	 * The components take the font of the table they draw.
	 */
	public MultiRenderer( JTable table )
	{
		checkBox.setHorizontalAlignment( SwingConstants.CENTER );
		checkBox.setBorderPainted( false );
		checkBox.setFont( table.getFont() );
		textRenderer.setFont( table.getFont() );
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		if( value instanceof Boolean )
		{
			checkBox.setSelected( (Boolean)value );
			checkBox.setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
			checkBox.setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
			return checkBox;
		}

		Component result = textRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
		String text = value == null ? "" : value.toString();
		textRenderer.setToolTipText( text.length() > 0 ? text : null );
		return result;
	}
}
