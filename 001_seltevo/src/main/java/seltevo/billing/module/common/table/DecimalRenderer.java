package seltevo.billing.module.common.table;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligned numbers in a DecimalFormat pattern, with '.' as decimal and a space as grouping
 * separator: "###,###,##0.00" shows 1234.5 as "1 234.50". Other values are shown as text.
 */
public class DecimalRenderer extends DefaultTableCellRenderer
{
	private final DecimalFormat format;

	public DecimalRenderer(String pattern)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		format = new DecimalFormat(pattern, symbols);
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value)
	{
		if(value instanceof Number)
		{
			setText(format.format(value));
		}
		else
		{
			super.setValue(value);
		}
	}
}
