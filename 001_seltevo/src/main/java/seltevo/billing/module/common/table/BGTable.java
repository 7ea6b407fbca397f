package seltevo.billing.module.common.table;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGUTableColumnVisibility;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.Column;

/**
 * Table filled from the server's XML: each row is an element whose attributes are the cell values
 * (&lt;table&gt;&lt;data&gt;&lt;row id="1" title="..."/&gt;&lt;/data&gt;&lt;/table&gt;). The columns are described in the
 * package's module.xml, /module/tables/table[@id] with one child element per column: id (the row
 * attribute), width "min,preferred,max" or just the preferred width, editable="yes", class (value
 * class, text by default); the title is "table.&lt;table&gt;.column.&lt;id&gt;.title" of the resource
 * bundle, else the element's title attribute, else the id. Check columns are of class Boolean,
 * radio columns of class Column.Radio (one row selected at most).
 * <p>
 * Column widths, order and hidden columns of a described table are kept per user on the server
 * (module admin, action BGTable), under the table id and the panel's module; the header's popup
 * menu saves and resets them.
 */
public class BGTable extends JTable
{
	private static final Logger log = Logger.getLogger(BGTable.class);

	private static final Pattern patternComma = Pattern.compile("\\s*,\\s*");

	/**
	 * Layouts read from or saved to the server, keyed by module and table id: {widths, positions,
	 * hiddens}. An empty array means the server holds none, so it is not asked again.
	 */
	private static final Map<String, String[]> layouts = new HashMap<String, String[]>();

	/** Column descriptions, in model order. */
	protected List<BGTableColumn> columns = new ArrayList<BGTableColumn>();

	protected DefaultTableModel tableModel;

	/** Module the layout is kept for; taken from the enclosing panel when not set by init. */
	private String module = null;

	/** The saved layout was applied to the current columns. */
	private boolean layoutApplied = false;

	private boolean headerMenuInstalled = false;

	public BGTable()
	{
		setNewTableModel();

		JCheckBox radio = new JCheckBox();
		radio.setHorizontalAlignment(SwingConstants.CENTER);
		setDefaultRenderer(Column.Radio.class, new RadioRenderer());
		setDefaultEditor(Column.Radio.class, new DefaultCellEditor(radio));
	}

	/**
	 * Module and frame of the panel the table works for; the module keys the saved layout.
	 */
	public void init(JFrame frame, String module, int mid)
	{
		this.module = module;
	}

	/**
	 * Replaces the data model with an empty one that follows the column descriptions.
	 */
	public void setNewTableModel()
	{
		tableModel = new RowsModel();
		setModel(tableModel);
	}

	public DefaultTableModel getBGTableModel()
	{
		return tableModel;
	}

	/**
	 * Columns of table tableId described in the module.xml of the bundle's package.
	 */
	public void setHeader(String rbName, String tableId)
	{
		setHeader(rbName, getModuleDoc(rbName), tableId);
	}

	/**
	 * Rebuilds the columns from the description of table tableId in moduleDoc; the rows are
	 * dropped. Without a description the table has no columns.
	 */
	public void setHeader(String rbName, Document moduleDoc, String tableId)
	{
		ResourceBundle rb = null;
		try
		{
			rb = ResourceBundle.getBundle(rbName);
		}
		catch(MissingResourceException e)
		{
			log.debug("no resource bundle " + rbName);
		}

		columns.clear();
		Element table = null;
		if(moduleDoc != null)
		{
			for(Element e : XMLUtils.selectElements(moduleDoc, "/module/tables/table"))
			{
				if(tableId.equals(e.getAttribute("id")))
				{
					table = e;
					break;
				}
			}
		}
		if(table == null)
		{
			log.warn("table \"" + tableId + "\" is not described for " + rbName);
		}
		else
		{
			for(Element col : XMLUtils.elements(table.getChildNodes()))
			{
				columns.add(readColumn(col, rb, tableId));
			}
		}

		setName(tableId);
		tableModel.setRowCount(0);
		tableModel.setColumnCount(columns.size());
		applyColumnProperties();

		installHeaderMenu();
		layoutApplied = false;
		if(isDisplayable())
		{
			loadLayout();
		}
	}

	private BGTableColumn readColumn(Element col, ResourceBundle rb, String tableId)
	{
		String id = col.getAttribute("id");
		String title = null;
		if(rb != null)
		{
			try
			{
				title = rb.getString("table." + tableId + ".column." + id + ".title");
			}
			catch(MissingResourceException e)
			{
			}
		}
		if(title == null)
		{
			title = col.hasAttribute("title") ? col.getAttribute("title") : id;
		}

		// "20, 80, 200" is min, preferred and max; a single number is the preferred width
		int[] widths = { -1, -1, -1 };
		String[] parts = patternComma.split(col.getAttribute("width").trim());
		if(parts.length > 2)
		{
			widths[0] = Utils.parseInt(parts[0], -1);
			widths[1] = Utils.parseInt(parts[1], -1);
			widths[2] = Utils.parseInt(parts[2], -1);
		}
		else
		{
			widths[1] = Utils.parseInt(parts[0], -1);
		}

		Class<?> clazz = null;
		String className = col.getAttribute("class");
		if(className.length() > 0)
		{
			try
			{
				clazz = Class.forName(className);
			}
			catch(ClassNotFoundException e)
			{
				log.error("unknown column class " + className + " in table " + tableId);
			}
		}
		return BGTableColumn.getInstance(id, title, widths, "yes".equals(col.getAttribute("editable")), clazz);
	}

	/**
	 * module.xml of the bundle's package ("a.b.setup" gives /a/b/module.xml), kept in the client
	 * settings under the bundle name as the panels keep theirs.
	 */
	private static Document getModuleDoc(String rbName)
	{
		ClientSetup setup = ClientSetup.getInstance();
		Document doc = (Document)setup.getObject(rbName);
		if(doc == null)
		{
			int pos = rbName.lastIndexOf('.');
			String path = "/" + (pos > 0 ? rbName.substring(0, pos) : rbName).replace('.', '/') + "/module.xml";
			InputStream stream = BGTable.class.getResourceAsStream(path);
			if(stream != null)
			{
				doc = XMLUtils.parseDocument(stream);
				if(doc != null)
				{
					setup.putObject(rbName, doc);
				}
			}
		}
		return doc;
	}

	private void applyColumnProperties()
	{
		for(int i = 0; i < columns.size(); i++)
		{
			BGTableColumn column = columns.get(i);
			setColumnProperties(i, column.getTitle(), column.getColumnWidth(0), column.getColumnWidth(1), column.getColumnWidth(2));
		}
	}

	/**
	 * Title and widths of the column with the given model index; a negative width is not set (min
	 * 15, preferred 75, no max). Width 0 for all three hides the column.
	 */
	public void setColumnProperties(int index, String title, int minWidth, int preferredWidth, int maxWidth)
	{
		TableColumn column = getTableColumn(index);
		column.setHeaderValue(title);
		column.setMaxWidth(Integer.MAX_VALUE);
		column.setMinWidth(minWidth >= 0 ? minWidth : 15);
		column.setMaxWidth(maxWidth >= 0 ? maxWidth : Integer.MAX_VALUE);
		column.setPreferredWidth(preferredWidth >= 0 ? preferredWidth : 75);
		column.setWidth(column.getPreferredWidth());
	}

	/**
	 * {min, preferred, max} of the column's description, -1 where none is given.
	 */
	public int[] getDescribedWidths(int modelIndex)
	{
		if(modelIndex < columns.size())
		{
			BGTableColumn column = columns.get(modelIndex);
			return new int[] { column.getColumnWidth(0), column.getColumnWidth(1), column.getColumnWidth(2) };
		}
		return new int[] { -1, -1, -1 };
	}

	private TableColumn getTableColumn(int modelIndex)
	{
		return getColumnModel().getColumn(convertColumnIndexToView(modelIndex));
	}

	/**
	 * Widths from the header and the contents of the first rows. When the columns do not fit the
	 * visible width, the table scrolls sideways instead of squeezing them.
	 */
	public void columnWidthsByTableWidth()
	{
		int total = 0;
		int rows = Math.min(getRowCount(), 200);
		for(int c = 0; c < getColumnCount(); c++)
		{
			TableColumn column = getColumnModel().getColumn(c);
			int width = 0;
			if(getTableHeader() != null)
			{
				TableCellRenderer renderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
				width = renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			}
			for(int r = 0; r < rows; r++)
			{
				width = Math.max(width, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			}
			column.setPreferredWidth(width + getIntercellSpacing().width + 10);
			total += column.getPreferredWidth();
		}
		Container parent = getParent();
		int visible = parent instanceof JViewport ? parent.getWidth() : getWidth();
		setAutoResizeMode(total > visible ? AUTO_RESIZE_OFF : AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	}

	/**
	 * Adds a text column or (editable) check column by hand, see BGTableColumn for widths.
	 */
	public void addColumn(String id, String title, int[] widths, boolean editable)
	{
		columns.add(BGTableColumn.getInstance(id, title, widths, editable, null));
		tableModel.setColumnCount(columns.size());
		applyColumnProperties();
	}

	public void removeColumns()
	{
		columns.clear();
		tableModel.setColumnCount(0);
	}

	// ------------------------------------------------------------------ rows

	/**
	 * Rows from the "table" element of a server reply.
	 */
	public Element updateData(Document doc)
	{
		return updateData(doc == null ? null : XMLUtils.getElement(doc, "table"));
	}

	public Element updateData(Node node)
	{
		if(node instanceof Document)
		{
			return updateData((Document)node);
		}
		return updateData((Element)node);
	}

	/**
	 * Replaces the rows by the elements of the table's "data" child (or of the table itself when it
	 * has none). Returns the table element, which carries the page attributes; null clears the
	 * table.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Element updateData(Element table)
	{
		Vector data = tableModel.getDataVector();
		data.clear();
		if(table != null)
		{
			Element rows = XMLUtils.findElement(table, "data");
			for(Element row : XMLUtils.elements((rows != null ? rows : table).getChildNodes()))
			{
				data.add(newRow(getAttributes(row)));
			}
		}
		tableModel.fireTableDataChanged();
		return table;
	}

	private static Map<String, String> getAttributes(Element element)
	{
		Map<String, String> result = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			result.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return result;
	}

	private Row newRow(Map<String, String> attributes)
	{
		Row row = new Row(attributes);
		for(BGTableColumn column : columns)
		{
			row.add(column.getValue(attributes.get(column.getId())));
		}
		return row;
	}

	/**
	 * Adds a row from the attributes of the element the stream stands on.
	 */
	public void addRow(XMLStreamReader reader)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		for(int i = 0; i < reader.getAttributeCount(); i++)
		{
			attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		addRow(attributes);
	}

	/**
	 * Adds a row from values keyed by column id.
	 */
	public void addRow(Map<String, String> attributes)
	{
		tableModel.addRow(newRow(attributes));
	}

	/**
	 * Adds a row of values in column order.
	 */
	public void addRow(Vector<?> rowData)
	{
		tableModel.addRow(rowData);
	}

	public void removeRow(int row)
	{
		tableModel.removeRow(row);
	}

	public void removeRows()
	{
		tableModel.setRowCount(0);
	}

	private Map<String, String> getRowAttributes(int row)
	{
		Object data = tableModel.getDataVector().get(row);
		return data instanceof Row ? ((Row)data).attributes : null;
	}

	/**
	 * Model index of the column with this id, else with this title; -1 when there is none.
	 */
	private int getColumnIndex(String name)
	{
		for(int i = 0; i < columns.size(); i++)
		{
			if(name.equals(columns.get(i).getId()))
			{
				return i;
			}
		}
		for(int i = 0; i < columns.size(); i++)
		{
			if(name.equals(columns.get(i).getTitle()))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Value of the named column (id or title) in model row row; without such a column the row's
	 * attribute of that name, null when the row has none.
	 */
	public Object getColumnValue(int row, String name)
	{
		int column = getColumnIndex(name);
		if(column >= 0)
		{
			return tableModel.getValueAt(row, column);
		}
		Map<String, String> attributes = getRowAttributes(row);
		return attributes == null ? null : attributes.get(name);
	}

	public String getColumnValueString(int row, String name)
	{
		Object value = getColumnValue(row, name);
		return value == null ? null : value.toString();
	}

	/**
	 * Sets the named column; text is converted to the column's class.
	 */
	public void setColumnValue(int row, String name, Object value)
	{
		int column = getColumnIndex(name);
		if(column >= 0)
		{
			if(value instanceof String)
			{
				value = columns.get(column).getValue((String)value);
			}
			tableModel.setValueAt(value, row, column);
		}
		else
		{
			Map<String, String> attributes = getRowAttributes(row);
			if(attributes != null)
			{
				attributes.put(name, String.valueOf(value));
			}
		}
	}

	/**
	 * Id of model row row: the value of column col, or with col null the row's "id" attribute,
	 * else its first column.
	 */
	public String getRowID(int row, String col)
	{
		if(col != null && !col.isEmpty())
		{
			return getColumnValueString(row, col);
		}
		Map<String, String> attributes = getRowAttributes(row);
		if(attributes != null && attributes.containsKey("id"))
		{
			return attributes.get("id");
		}
		Object value = tableModel.getColumnCount() > 0 ? tableModel.getValueAt(row, 0) : null;
		return value == null ? null : value.toString();
	}

	/**
	 * Values of column valueColumn in the rows checked in column checkColumn, joined with commas.
	 */
	public String getValues(int valueColumn, int checkColumn)
	{
		List<Object> values = new ArrayList<Object>();
		for(int row = 0; row < tableModel.getRowCount(); row++)
		{
			if(Boolean.TRUE.equals(tableModel.getValueAt(row, checkColumn)))
			{
				values.add(tableModel.getValueAt(row, valueColumn));
			}
		}
		return Utils.listToString(values);
	}

	/**
	 * Value of column valueColumn in the row selected in radio column radioColumn, null when none is.
	 */
	public String getRadioValue(int valueColumn, int radioColumn)
	{
		for(int row = 0; row < tableModel.getRowCount(); row++)
		{
			if(Boolean.TRUE.equals(tableModel.getValueAt(row, radioColumn)))
			{
				Object value = tableModel.getValueAt(row, valueColumn);
				return value == null ? null : value.toString();
			}
		}
		return null;
	}

	/**
	 * Selects in column radioColumn the row whose id is id and clears the others; an id no row has
	 * clears them all.
	 */
	public void setRadioValue(int radioColumn, int id)
	{
		for(int row = 0; row < tableModel.getRowCount(); row++)
		{
			boolean selected = Utils.parseInt(getRowID(row, null), -1) == id;
			if(!Boolean.valueOf(selected).equals(tableModel.getValueAt(row, radioColumn)))
			{
				tableModel.setValueAt(Boolean.valueOf(selected), row, radioColumn);
			}
		}
	}

	/**
	 * The table's popup menu, created empty on first use.
	 */
	public JPopupMenu getPopupMenu()
	{
		JPopupMenu menu = getComponentPopupMenu();
		if(menu == null)
		{
			menu = new JPopupMenu();
			setComponentPopupMenu(menu);
		}
		return menu;
	}

	// ------------------------------------------------------------------ column layout

	@Override
	public void addNotify()
	{
		super.addNotify();
		if(!layoutApplied)
		{
			loadLayout();
		}
	}

	private void installHeaderMenu()
	{
		if(headerMenuInstalled || getTableHeader() == null)
		{
			return;
		}
		headerMenuInstalled = true;

		JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Запомнить расположение");
		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				saveLayout();
			}
		});
		menu.add(item);

		item = new JMenuItem("Видимость столбцов...");
		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				new BGUTableColumnVisibility(BGTable.this, SwingUtilities.getWindowAncestor(BGTable.this));
			}
		});
		menu.add(item);

		item = new JMenuItem("Сбросить расположение");
		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				resetLayout();
			}
		});
		menu.add(item);

		getTableHeader().setComponentPopupMenu(menu);
	}

	/**
	 * Module of the layout: the one given to init, else the first one set on an enclosing panel.
	 */
	private String getLayoutModule()
	{
		if(module != null)
		{
			return module;
		}
		for(Container parent = getParent(); parent != null; parent = parent.getParent())
		{
			if(parent instanceof BGPanel && ((BGPanel)parent).getModule() != null)
			{
				return ((BGPanel)parent).getModule();
			}
		}
		return null;
	}

	private Request newLayoutRequest(String layoutModule)
	{
		Request request = new Request();
		request.setModule("admin");
		request.setAction("BGTable");
		request.setAttribute("table", getName());
		request.setAttribute("table_module", layoutModule);
		return request;
	}

	/**
	 * Applies the user's saved layout, asking the server once per module and table.
	 */
	private void loadLayout()
	{
		String layoutModule = getLayoutModule();
		if(getName() == null || layoutModule == null || columns.isEmpty())
		{
			return;
		}
		String key = layoutModule + "/" + getName();
		String[] layout = layouts.get(key);
		if(layout == null)
		{
			layout = new String[0];
			// the server answers with an error status when the user has no layout for the table;
			// status "message" is a note of the server beside the data
			Document doc = TransferManager.getDocument(newLayoutRequest(layoutModule), this);
			// no reply at all (a failed request) caches nothing, so the layout is asked for again
			if(doc == null)
			{
				return;
			}
			if(!"error".equals(doc.getDocumentElement().getAttribute("status")))
			{
				Element param = XMLUtils.getElement(doc, "table_param");
				if(param != null)
				{
					layout = new String[] { param.getAttribute("width"), param.getAttribute("positions"), param.getAttribute("hiddens") };
				}
			}
			layouts.put(key, layout);
		}
		if(layout.length == 3)
		{
			applyLayout(layout);
		}
		layoutApplied = true;
	}

	/**
	 * widths and hiddens (1 hidden, 0 shown) are by model index; positions lists the model indexes
	 * in view order.
	 */
	private void applyLayout(String[] layout)
	{
		List<Integer> widths = Utils.stringToIntegerList(layout[0]);
		List<Integer> positions = Utils.stringToIntegerList(layout[1]);
		List<Integer> hiddens = Utils.stringToIntegerList(layout[2]);
		int count = tableModel.getColumnCount();

		for(int i = 0; i < count && i < widths.size(); i++)
		{
			getTableColumn(i).setPreferredWidth(widths.get(i));
		}
		for(int i = 0; i < count && i < hiddens.size(); i++)
		{
			if(hiddens.get(i) != 0)
			{
				TableColumn column = getTableColumn(i);
				column.setMinWidth(0);
				column.setMaxWidth(0);
				column.setPreferredWidth(0);
			}
		}
		// a layout saved for other columns leaves the order alone
		if(positions.size() == count && positions.containsAll(columnIndexes(count)))
		{
			for(int view = 0; view < count; view++)
			{
				int from = convertColumnIndexToView(positions.get(view));
				if(from != view)
				{
					getColumnModel().moveColumn(from, view);
				}
			}
		}
	}

	private static List<Integer> columnIndexes(int count)
	{
		List<Integer> result = new ArrayList<Integer>();
		for(int i = 0; i < count; i++)
		{
			result.add(i);
		}
		return result;
	}

	/**
	 * A column hidden by the user has max width 0 while its description allows more.
	 */
	private boolean isHiddenByUser(TableColumn column)
	{
		int index = column.getModelIndex();
		return column.getMaxWidth() == 0 && (index >= columns.size() || columns.get(index).getColumnWidth(2) != 0);
	}

	private void saveLayout()
	{
		String layoutModule = getLayoutModule();
		if(getName() == null || layoutModule == null)
		{
			return;
		}
		int count = tableModel.getColumnCount();
		Integer[] widths = new Integer[count];
		Integer[] hiddens = new Integer[count];
		List<Integer> positions = new ArrayList<Integer>();
		for(int view = 0; view < getColumnModel().getColumnCount(); view++)
		{
			TableColumn column = getColumnModel().getColumn(view);
			int index = column.getModelIndex();
			positions.add(index);
			boolean hidden = isHiddenByUser(column);
			hiddens[index] = hidden ? 1 : 0;
			// a hidden column keeps its described width for when it is shown again
			int described = index < columns.size() ? columns.get(index).getColumnWidth(1) : -1;
			widths[index] = hidden ? (described >= 0 ? described : 75) : column.getWidth();
		}

		String[] layout = { Utils.listToString(Arrays.asList(widths)), Utils.listToString(positions),
			Utils.listToString(Arrays.asList(hiddens)) };
		Request request = newLayoutRequest(layoutModule);
		request.setAttribute("width", layout[0]);
		request.setAttribute("positions", layout[1]);
		request.setAttribute("hiddens", layout[2]);
		if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
		{
			layouts.put(layoutModule + "/" + getName(), layout);
		}
	}

	/**
	 * Deletes the saved layout and returns to the described one.
	 */
	private void resetLayout()
	{
		String layoutModule = getLayoutModule();
		if(getName() == null || layoutModule == null)
		{
			return;
		}
		Request request = newLayoutRequest(layoutModule);
		request.setAttribute("reset", "1");
		if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
		{
			layouts.put(layoutModule + "/" + getName(), new String[0]);
		}
		for(int index = 0; index < getColumnModel().getColumnCount(); index++)
		{
			int from = convertColumnIndexToView(index);
			if(from != index)
			{
				getColumnModel().moveColumn(from, index);
			}
		}
		applyColumnProperties();
	}

	// ------------------------------------------------------------------ inner classes

	/**
	 * Row of cell values that keeps the attributes it was made from.
	 */
	private static class Row extends Vector<Object>
	{
		final Map<String, String> attributes;

		Row(Map<String, String> attributes)
		{
			this.attributes = attributes;
		}
	}

	/**
	 * Model following the column descriptions: their classes, titles and editable flags. Selecting a
	 * row of a radio column clears the other rows.
	 */
	private class RowsModel extends DefaultTableModel
	{
		@Override
		public Class<?> getColumnClass(int column)
		{
			return column < columns.size() ? columns.get(column).getColumnClass() : Object.class;
		}

		@Override
		public String getColumnName(int column)
		{
			return column < columns.size() ? columns.get(column).getTitle() : super.getColumnName(column);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column < columns.size() && columns.get(column).isEditable();
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			if(Boolean.TRUE.equals(value) && getColumnClass(column) == Column.Radio.class)
			{
				for(int i = 0; i < getRowCount(); i++)
				{
					if(i != row && Boolean.TRUE.equals(getValueAt(i, column)))
					{
						super.setValueAt(Boolean.FALSE, i, column);
					}
				}
			}
			super.setValueAt(value, row, column);
		}
	}

	/**
	 * Radio button for Boolean values of radio columns.
	 */
	private static class RadioRenderer extends JRadioButton implements TableCellRenderer
	{
		RadioRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(false);
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setSelected(Boolean.TRUE.equals(value));
			return this;
		}
	}
}
