/*
 * Table model whose columns are defined by a table element in an XML module document and whose
 * rows are DOM elements. The constructor turns each child of that table element into a Col or
 * ExpCol. It reads the column id, a bundle title, the width spec, the value class, the editable
 * and sortable flags and an optional XPath select. Reading a cell hands the row element to its
 * column. The column takes raw text from the attribute named by its id, or from its XPath result,
 * and converts it with a FieldResolver chosen from the column class. Writing stores the value back
 * as attribute text on the same element.
 */
package ru.seltevo.common.client.table;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class AbstractBGTableModelXML extends AbstractBGTableModel{
	private static final long serialVersionUID = 2851602883995232572L;
	/**
	 * Column bound to the row attribute named by the column id. The resolver is fixed once, from
	 * the column class, when the column is built.
	 */
	class Col extends BGTableModelColumn<Element>{
		final FieldResolver resolver;
		final boolean editable;
		public Col(String name, String title, Class<?> clazz, 
				int minWidth, int prefferedWidth, int maxWidth, boolean editable, boolean sortable) {
			super(name, title, clazz, minWidth, prefferedWidth, maxWidth, sortable);
			resolver = getResolver(clazz);
			this.editable = editable;
		}
		@Override
		public Object getValue(Element e) {
			// DOM getAttribute yields "" for a missing attribute, so the resolver gets the same
			// input as in the StartElement variant below.
			return resolver.getValue(e.getAttribute(name));
		}
		public Object getValue(StartElement e) {
			// Streaming counterpart of the DOM read. A missing attribute is mapped to "" so both
			// forms convert alike.
			Attribute attr = e.getAttributeByName(new QName(name));
			return resolver.getValue(attr != null ? attr.getValue() : "");
		}
		@Override
		public void setValue(Element e, Object value) {
			// The value is written back as text through String.valueOf (dates and calendars through
			// the shared date pattern), so null is stored as "null". Reading goes through the
			// resolver, so the stored text must be in a form the resolver accepts.
			e.setAttribute(name, value instanceof Date ? dateFormat.format((Date)value)
					: value instanceof Calendar ? dateFormat.format(((Calendar)value).getTime()) : String.valueOf(value));
		}
	}
	private final CachedXPathAPI xpathAPI = new CachedXPathAPI();
	/**
	 * One day-precision pattern is used both to parse Date and Calendar cells and to write them
	 * back, so a written date reads back as the same day with the time of day dropped.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");;
	/**
	 * Columns in table order, matched to model column indices; rows are matched to model row
	 * indices.
	 */
	List<Col> columns = new ArrayList<Col>();
	List<Element> rows = new ArrayList<Element>();
	/**
	 * Converts raw attribute or XPath text into the value class of one column.
	 */
	abstract class FieldResolver{
		abstract Object getValue(String val);
	}
	/**
	 * Supported basic types. If type is not basic, ConvertUtils is used
	 */
	private FieldResolver getResolver(final Class<?> clazz) {
		// Matching uses exact class equality, so a subclass of a listed type falls through to
		// ConvertUtils. BigDecimal, Float and Double pass zero as the fallback to their parsers.
		// Double is parsed as a BigDecimal and then narrowed.
		if(clazz.equals(Object.class) || clazz.equals(String.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return val; }};
		if(clazz.equals(BigDecimal.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return Utils.parseBigDecimal(val, BigDecimal.ZERO); }};
		if(clazz.equals(Integer.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return Utils.parseInt(val); }};
		if(clazz.equals(Long.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return Utils.parseLong(val); }};
		if(clazz.equals(Float.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return Utils.parseFloat(val, 0f); }};
		if(clazz.equals(Double.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return Utils.parseBigDecimal(val, BigDecimal.ZERO).doubleValue(); }};
		if(clazz.equals(Date.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return TimeUtils.parseDate(val, dateFormat); }};
		if(clazz.equals(Calendar.class))
			return new FieldResolver() {
				@Override
				public Object getValue(String val) { return TimeUtils.parseCalendar(val,dateFormat); }};
		// Fallback for other classes: null becomes "" and the text is trimmed before ConvertUtils
		// converts it to the column class.
		return new FieldResolver() {
			@Override
			public Object getValue(String val) { return ConvertUtils.convert(val != null ? val.trim() : "", clazz); }};
	}
	/**
	 * Column whose value comes from an XPath expression, evaluated with the row element as the
	 * context node. Writing still uses the inherited setValue, so edits go to the attribute named
	 * by the column id.
	 */
	private class ExpCol extends Col{
		final String expression;
		public ExpCol(String name, String expression, String title, Class<?> clazz, 
				int minWidth, int prefferedWidth, int maxWidth, boolean editable, boolean sortable) {
			super(name, title, clazz, minWidth, prefferedWidth, maxWidth, editable, sortable);
			this.expression = expression;
		}
		@Override
		public Object getValue(Element e) {
			Node node = null;
			try {
				node = xpathAPI.selectSingleNode(e, expression);
			} catch (TransformerException ex) {
				// XPath errors are rethrown unchecked, so getValueAt needs no checked exception.
				throw new RuntimeException("XPath selection failed. Expression: "+expression, ex);
			}
			if(node != null)
				return resolver.getValue(getText(node));
			// With no match the resolver gets "", so typed columns fall back to their parser
			// defaults.
			return resolver.getValue("");
		}
	}
	/**
	 * Joins the direct text and CDATA children and recurses into entity references. Child elements
	 * are skipped, so <v>1<b>2</b>3</v> gives "13". A childless node returns its own node value,
	 * which DOM defines as null for an element.
	 */
	private String getText(Node node){
		if (!node.hasChildNodes())
			return node.getNodeValue();
		StringBuilder result = new StringBuilder();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++){
			Node subnode = list.item(i);
			if (subnode.getNodeType() == Node.TEXT_NODE){
				String value = subnode.getNodeValue();
				if (value != null)
					result.append(value);
			}else if (subnode.getNodeType() == Node.CDATA_SECTION_NODE){
				String value = subnode.getNodeValue();
				if (value != null)
					result.append(value);
			}else
				if (subnode.getNodeType() == Node.ENTITY_REFERENCE_NODE){
				String value = getText(subnode);
				if (value != null)
					result.append(value);
			}
		}
		return result.toString();
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columns.get(columnIndex).clazz;
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).title;
	}

	@Override
	public boolean isColumnSortable(int column) {
		return columns.get(column).sortable;
	}

	@Override
	public int getColumnPrefferedWidth(int column) {
		return columns.get(column).prefferedWidth;
	}

	@Override
	public int getColumnMinWidth(int column) {
		return columns.get(column).minWidth;
	}

	@Override
	public int getColumnMaxWidth(int column) {
		return columns.get(column).maxWidth;
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row element is looked up first and then handed to the column, which does the
		// conversion.
		return columns.get(columnIndex).getValue(rows.get(rowIndex));
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		columns.get(columnIndex).setValue(rows.get(rowIndex), value);
	}

	/**
	 * Splits a width spec on commas with any surrounding whitespace: "20 , 80,200" gives ["20",
	 * "80", "200"].
	 */
	private static final Pattern patternComma = Pattern.compile("\\s*,\\s*"); 
	/**
	 * Basic constructor
	 * @param moduleDoc - xml module document
	 * @param baseName - name of resource bundle
	 * @param id - table id
	 */
	public AbstractBGTableModelXML(Node moduleDoc, String baseName, String id) {
		// A null baseName gives a null bundle, so the next constructor builds no columns. A bundle
		// that cannot be found makes getBundle throw MissingResourceException.
		this(moduleDoc, baseName != null? ResourceBundle.getBundle(baseName) : null, id);
	}
	public AbstractBGTableModelXML(Node moduleDoc, ResourceBundle rb, String tableId) {
		super(tableId);
		// If any argument is null, the model keeps its name but has zero columns.
		if(rb == null || moduleDoc == null || tableId == null)
			return;
		// If no table element has this id, the loop below is skipped and there are no columns.
		Element table = XMLUtils.selectElement(moduleDoc, "/module/tables/table[@id='"+tableId+"']");
		String widthProto;
		String[] widthProtos;
		if(table != null)
		for(Node node = table.getFirstChild(); node != null; node = node.getNextSibling())
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element col = (Element)node;
				// title
				String id = col.getAttribute("id"),
						title;
		    	try {
					// The bundle key is "table.<tableId>.column.<id>.title". Any failed lookup
					// shows "?".
					title = rb.getString("table."+tableId+".column."+id+".title");
				} catch (Exception ex) {
					title = "?";
				}
		    	widthProto = col.getAttribute("width");
		    	widthProtos = patternComma.split(widthProto);
		    	int minWidth, prefferedWidth, maxWidth;
			 	// With three or more parts, they are min, preferred and max: "20,80,200". With
			 	// fewer, only the first part is used, as the preferred width; "80,120" gives
			 	// preferred 80, min -1 and max -1.
			 	if(widthProtos.length > 2){
					minWidth = Utils.parseInt(widthProtos[0]);
					prefferedWidth = Utils.parseInt(widthProtos[1]);
					maxWidth = Utils.parseInt(widthProtos[2]);
				} else {
					minWidth = -1;
					prefferedWidth = Utils.parseInt(widthProtos[0]);
					maxWidth = -1;
				}
			 	
			 	String		editable = col.getAttribute("editable"),
		    					sortable = col.getAttribute("sortable"),
		    					className = col.getAttribute("class"),
		    					select = col.getAttribute("select");
			 	Class<?> clazz;
			 	// An empty or unknown class attribute falls back to Object, whose resolver returns
			 	// the raw text.
			 	if(className.length() > 0)
					try {
						clazz  = Class.forName(className);
					} catch (ClassNotFoundException e) {
						clazz = Object.class;
						e.printStackTrace();
					}
				else
					clazz = Object.class;
			 	
			 	// A non-empty select makes an XPath column. The editable and sortable flags are
			 	// true only for the exact text "yes".
			 	if(select!= null && select.length() > 0 )
					columns.add(new ExpCol(id, select, title, clazz,
	    					minWidth, prefferedWidth, maxWidth, "yes".equals(editable), "yes".equals(sortable)));
				else
					columns.add(new Col(id, title, clazz,
	    					minWidth, prefferedWidth, maxWidth, "yes".equals(editable), "yes".equals(sortable)));
	    	}
	}
}
