/*
 * Base for table models whose rows are objects of type K, with each column bound by reflection to
 * a getter and setter found from its identifier. The constructor fixes the row class, then calls
 * initColumns, where a subclass registers its columns through addColumn. addColumn looks up the
 * accessors, chooses the column class and default widths, and appends a BGTableModelColumnRef.
 * Column metadata and getValue then read the columns list by index, so a column's index equals the
 * order in which addColumn was called.
 */
package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableCellRenderer;

/**
 * Абстрактная модель таблицы, строки которой - объекты типа K.
 * 
 * @param <K>
 *            тип строки таблицы
 */
public abstract class BasicBGTableModel<K> extends AbstractBGTableModel {

	/**
	 * Column whose value comes from invoking reflected accessors on the row object.
	 */
	public class BGTableModelColumnRef extends BGTableModelColumn<K> {

		final Method getter;
		final Method setter;

		public BGTableModelColumnRef(String identifier, String title, Class<?> clazz, Method getter, Method setter,
				int width, int minWidth, int maxWidth, boolean sortable) {
			super(identifier, title, clazz, width, minWidth, maxWidth, sortable);
			this.getter = getter;
			this.setter = setter;
		}

		public Object getValue(K val) {
			// Any failure, including a null getter when no accessor was found, is printed, and the
			// cell shows null.
			try {
				return getter.invoke(val);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public void setValue(K entry, Object value) {
			try {
				// With no setter the call fails, and the entry keeps its old value.
				setter.invoke(entry, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// Список колонок
	List<BGTableModelColumn<K>> columns = new ArrayList<BGTableModelColumn<K>>();
	// Таблица, в которой используется данная модель (выделенные элементы, удаление строк)
	protected AbstractBGUTable<?> table;
	/**
	 * Stays null when neither the argument nor a class type argument gives it, and then addColumn
	 * finds no accessors.
	 */
	protected final Class<K> clazz;

	public BasicBGTableModel(String identifier) {
		this(identifier, null);
	}

	@SuppressWarnings("unchecked")
	public BasicBGTableModel(String identifier, Class<K> clazz) {
		super(identifier);
		// Only the direct superclass is checked. For class M extends BGTableModel<Foo>, clazz
		// becomes Foo, while a subclass of M or a type variable gives nothing.
		if ((clazz == null) && (getClass().getGenericSuperclass() instanceof ParameterizedType)
				&& ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0] instanceof Class<?>)
			this.clazz = (Class<K>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		else
			this.clazz = clazz;
		// initColumns runs inside this constructor, before the field initializers of subclasses
		// have run.
		initColumns();
	}

	/** Уникальный атрибут колонки */
	public String getIdentifier(int columnIndex) {
		return columns.get(columnIndex).name;
	}

	/** Возвращает рендерер колонки таблицы */
	public TableCellRenderer getTableCellRenderer(int columnIndex) {
		return columns.get(columnIndex).getTableCellRenderer();
	}

	/** Возвращает класс данных колонки */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columns.get(columnIndex).clazz;
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).title;
	}

	@Override
	public boolean isColumnSortable(int column) {
		return columns.get(column).sortable;
	}

	public int getColumnPrefferedWidth(int column) {
		return columns.get(column).prefferedWidth;
	}

	public int getColumnMinWidth(int column) {
		return columns.get(column).minWidth;
	}

	public int getColumnMaxWidth(int column) {
		return columns.get(column).maxWidth;
	}

	public Object getValue(K val, int column) {
		return columns.get(column).getValue(val);
	}

	protected void setValue(K entry, int column, Object value) {
		columns.get(column).setValue(entry, value);
	}

	protected abstract void initColumns();

	/**
	 * Добавление колонки таблицы
	 * 
	 * @param title
	 *            заголовок колонки
	 * @param identifier
	 *            атрибут данных строки, для которого будет получено значение
	 */
	protected void addColumn(String title, String identifier, boolean sortable) {
		// Integer.MIN_VALUE marks each width as unset, so addColumn picks the defaults.
		addColumn(title, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, identifier, sortable);
	}

	protected void addColumn(String title, Class<?> clazz, boolean sortable) {
		addColumn(title, clazz, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, null, sortable);
	}

	protected BGTableModelColumnRef addColumn(String title, int width, int minWidth, int maxWidth, String identifier) {
		return addColumn(title, null, width, minWidth, maxWidth, identifier, false);
	}

	protected BGTableModelColumnRef addColumn(String title, int width, int minWidth, int maxWidth, String identifier, boolean sortable) {
		return addColumn(title, null, width, minWidth, maxWidth, identifier, sortable);
	}

	protected BGTableModelColumnRef addColumn(String title, Class<?> givenClass, int width, int minWidth, int maxWidth,
			String identifier, boolean sortable) {
		// The first letter is upper-cased: "name" gives "Name", so getName, then isName, then
		// name() are tried.
		String accessor = ((identifier == null) || (identifier.length() == 0)) ? identifier : identifier.substring(0, 1).toUpperCase()
				+ identifier.substring(1);

		Method getter = null;
		Method setter = null;
		if (identifier != null) {
			try {
				getter = clazz.getMethod("get" + accessor);
			} catch (Exception e) {
				try {
					getter = clazz.getMethod("is" + accessor);
				} catch (Exception e1) {
					try {
						getter = clazz.getMethod(identifier);
					} catch (Exception e2) {

					}
				}
			}

			try {
				// The setter takes the getter's return type and is looked up as set<Accessor>,
				// then as a method named exactly like the identifier. If neither exists, or there
				// is no getter, setter stays null.
				setter = clazz.getMethod("set" + accessor, getter.getReturnType());
			} catch (Exception e) {
				try {
					setter = clazz.getMethod(identifier, getter.getReturnType());
				} catch (Exception e1) {
				}
			}

		}
		Class<?> columnClass = givenClass;
		if ((givenClass == null) && (getter != null)) {
			columnClass = getter.getReturnType();
			// Only boolean, int and long are boxed. A double getter keeps double, which the
			// isPrimitive test below still catches.
			if (columnClass == boolean.class)
				columnClass = Boolean.class;
			else if (columnClass == int.class)
				columnClass = Integer.class;
			else if (columnClass == long.class)
				columnClass = Long.class;
		}

		// Defaults apply only when all three widths are unset. An int getter becomes Integer and
		// gets width -1, min 150 and max 180. A String or boxed Boolean column gets -1 for all
		// three. With a null columnClass the unset markers stay.
		if ((columnClass != null) && (width == Integer.MIN_VALUE) && (minWidth == Integer.MIN_VALUE) && (maxWidth == Integer.MIN_VALUE))
			if (Number.class.isAssignableFrom(columnClass) || (columnClass.isPrimitive())) {
				width = -1;
				minWidth = 150;
				maxWidth = 180;
			} else if (Date.class.isAssignableFrom(columnClass) || Calendar.class.isAssignableFrom(columnClass)) {
				width = -1;
				minWidth = 150;
				maxWidth = 180;
			} else
				width = minWidth = maxWidth = -1;

		// Used when neither givenClass nor a getter gives a type.
		if (columnClass == null)
			columnClass = Object.class;

		BGTableModelColumnRef mc = new BGTableModelColumnRef(identifier, title, columnClass, getter, setter, width, minWidth, maxWidth, sortable);
		// Appended at the end, so the column's index is its position in call order.
		columns.add(mc);
		return mc;
	}

	public abstract List<K> getSelectedRows();

	public abstract K getSelectedRow();

}
