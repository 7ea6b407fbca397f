package seltevo.billing.module.common.table;

import java.math.BigDecimal;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.Column;

/**
 * Column of a BGTable: id (the row attribute it shows), title, widths {min, preferred, max}
 * (negative means not set), editable flag and value class. Cell values are made from the row's
 * attribute text according to the class.
 */
public class BGTableColumn
{
	private final String id;
	private final String title;
	private final int[] widths;
	private final boolean editable;
	private final Class<?> columnClass;

	protected BGTableColumn(String id, String title, int[] widths, boolean editable, Class<?> columnClass)
	{
		this.id = id;
		this.title = title;
		this.widths = widths;
		this.editable = editable;
		this.columnClass = columnClass;
	}

	/**
	 * A null class gives a text column.
	 */
	public static BGTableColumn getInstance(String id, String title, int[] widths, boolean editable, Class<?> columnClass)
	{
		return new BGTableColumn(id, title, widths, editable, columnClass != null ? columnClass : String.class);
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * 0 is the minimum, 1 the preferred and 2 the maximum width; -1 when not given.
	 */
	public int getColumnWidth(int index)
	{
		return widths != null && index < widths.length ? widths[index] : -1;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public Class<?> getColumnClass()
	{
		return columnClass;
	}

	/**
	 * Cell value for the attribute text. Check and radio columns give Boolean (absent or empty is
	 * false); number columns give null for empty or unreadable text; other columns keep the text.
	 */
	public Object getValue(String text)
	{
		if(columnClass == Boolean.class || columnClass == Column.Radio.class)
		{
			return Utils.parseBoolean(text, false);
		}
		if(text == null || text.trim().length() == 0)
		{
			return Number.class.isAssignableFrom(columnClass) ? null : (text == null ? "" : text);
		}
		if(columnClass == Integer.class || columnClass == Long.class)
		{
			try
			{
				long value = Long.parseLong(text.trim());
				return columnClass == Integer.class ? (Object)Integer.valueOf((int)value) : (Object)Long.valueOf(value);
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		if(columnClass == BigDecimal.class)
		{
			return Utils.parseBigDecimal(text, null);
		}
		if(columnClass == Double.class)
		{
			BigDecimal value = Utils.parseBigDecimal(text, null);
			return value == null ? null : Double.valueOf(value.doubleValue());
		}
		return text;
	}
}
