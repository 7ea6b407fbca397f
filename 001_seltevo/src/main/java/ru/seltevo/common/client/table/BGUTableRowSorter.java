package ru.seltevo.common.client.table;

import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Row sorter that also orders the columns of the Column classes by their values (dates, booleans)
 * instead of by their text.
 */
public class BGUTableRowSorter<M extends TableModel> extends TableRowSorter<M>
{
	private static final Comparator<Object> NATURAL = new Comparator<Object>()
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int compare(Object o1, Object o2)
		{
			if(o1 instanceof Comparable && o2 != null && o1.getClass().isInstance(o2))
			{
				return ((Comparable)o1).compareTo(o2);
			}
			return String.valueOf(o1).compareTo(String.valueOf(o2));
		}
	};

	public BGUTableRowSorter(M model)
	{
		super(model);
	}

	private boolean isValueColumn(int column)
	{
		Class<?> clazz = getModel().getColumnClass(column);
		return clazz == Column.Date.class || clazz == Column.DateTime.class || clazz == Column.DateHour.class || clazz == Column.Radio.class;
	}

	@Override
	public Comparator<?> getComparator(int column)
	{
		if(isValueColumn(column))
		{
			return NATURAL;
		}
		return super.getComparator(column);
	}

	@Override
	protected boolean useToString(int column)
	{
		if(isValueColumn(column))
		{
			return false;
		}
		return super.useToString(column);
	}
}
