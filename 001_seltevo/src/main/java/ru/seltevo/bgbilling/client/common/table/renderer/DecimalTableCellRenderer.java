package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligned numbers in a DecimalFormat pattern with '.' as decimal separator; values that are
 * not numbers are shown as text.
 */
public class DecimalTableCellRenderer extends DefaultTableCellRenderer
{
	/** Whole numbers, e.g. ids: 1234. */
	public static final DecimalTableCellRenderer INTEGER = new DecimalTableCellRenderer("0");
	/** Sums with two decimals: 1234.50. */
	public static final DecimalTableCellRenderer DEFAULT = new DecimalTableCellRenderer("0.00");

	private final DecimalFormat format;

	public DecimalTableCellRenderer(String pattern)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		format = new DecimalFormat(pattern, symbols);
		setHorizontalAlignment(RIGHT);
	}

	@Override
	public void setValue(Object value)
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
