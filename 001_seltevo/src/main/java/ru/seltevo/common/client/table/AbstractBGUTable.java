/*
 * JTable that configures itself from an AbstractBGTableModel: it takes the table name, applies
 * per-column widths as columns are added, and installs a row sorter that honours per-column
 * sortability, with Alt+digit shortcuts. It registers renderers for dates, BigDecimal, radio cells
 * and, optionally, multi-line strings, and lets a BasicBGTableModel supply per-column renderers
 * and receive a back-reference. Inside a scroll pane it puts a "..." button in the upper-right
 * corner that opens a header menu. On addNotify it builds that menu and a table popup against the
 * nearest AbstractBGUPanel, whose context getContext finds and caches.
 */
package ru.seltevo.common.client.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;

public class AbstractBGUTable<C> extends JTable {

	public AbstractBGUTable(final TableModel dm) {
		// By now the JTable constructor has installed the model, created the columns through the
		// overridden addColumn and built the default renderers.
		super(dm);
		if(dm instanceof AbstractBGTableModel)
		{
			AbstractBGTableModel m = (AbstractBGTableModel) dm;
			setName(m.getName());
			// One sorter is installed, and only if at least one column is sortable. Its isSortable
			// asks the current model per column.
			for(int i = 0, size = m.getColumnCount(); i < size; i++) {
				if( m.isColumnSortable(i) ){
					setRowSorter(new BGUTableRowSorter<TableModel>(dm)
					{
						@Override
						public boolean isSortable(int column) {
							TableModel model = getModel();
							if(model instanceof AbstractBGTableModel)
								return ((AbstractBGTableModel)model).isColumnSortable(column);
							return super.isSortable(column);
						}
					});
					break;
				}
			}
		}
		// The Alt+digit shortcut is wired only when a sorter exists, because it drives that
		// sorter.
		if( getRowSorter() != null){
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) > 0){
						int code = e.getKeyCode();
						if( code >= KeyEvent.VK_1 && code <= KeyEvent.VK_9){
							// Alt+1 to Alt+9 map to columns 0 to 8: Alt+3 gives VK_3 - VK_1 = 2. A
							// digit past the column count is ignored.
							code -= KeyEvent.VK_1;
							// sort
							if( code < getColumnCount() )
								getRowSorter().toggleSortOrder(code);
						}
					}
				}
			});
		}
	}
	private boolean autoRowHeight = false;
	/**
	 * true if should auto row height.
	 * For good work strings may be HTML formatted.
	 * @param autoRowHeight
	 */
	public void setAutoRowHeight(boolean autoRowHeight) {
		// String columns get the multi-line renderer. Row heights are recomputed on the next model
		// event, not here.
		this.autoRowHeight = autoRowHeight;
		if( autoRowHeight ){
			defaultRenderersByColumnClass.put(String.class, new MultiStringRenderer());
			// will be updated on table event
		}
		else{
			// With the entry removed, String columns fall back through JTable's superclass lookup
			// to the Object renderer.
			defaultRenderersByColumnClass.remove(String.class);
			// TODO: adjust row's height to default
		}
	}
	public void tableChanged(javax.swing.event.TableModelEvent e) {
		super.tableChanged(e);
		if( autoRowHeight )
			packRows(e.getFirstRow(), Math.min(getRowCount(), e.getLastRow()), 0);
	}
	
	/**
	 * Starts from the default row height, so a row never shrinks below it. prepareRenderer loads
	 * each cell's value, so preferred sizes reflect content. Example: with a default of 16, cells
	 * of 16 and 48 and margin 0, the result is 48.
	 */
	private int getPreferredRowHeight(int rowIndex, int margin) {
	    // Get the current default height for all rows
	    int height = getRowHeight();
	
	    // Determine highest cell in the row
	    for (int c = 0; c < getColumnCount(); c++)  {
	        TableCellRenderer renderer = getCellRenderer(rowIndex, c);
	        Component comp = prepareRenderer(renderer, rowIndex, c);
	        int h = comp.getPreferredSize().height + 2 * margin;
	        height = Math.max(height, h);
	    }
	    return height;
	}
	
	/**
	 * Gives every row the height of its tallest cell. setRowHeight is called only on change,
	 * because each call resizes and repaints the table.
	 */
	private void packRows(int start, int end, int margin) {
		for (int r = 0; r < getRowCount(); r++) {
	        int h = getPreferredRowHeight(r, margin);
	        if( getRowHeight(r) != h )
	        	setRowHeight(r, h);
	    }
	}
	
	/**
	 * JTable creates model-backed columns through this method, so each column gets the model's
	 * widths as it is added. The header falls back to the model column name, as in JTable.
	 */
	public void addColumn(TableColumn aColumn) {
		if(getModel() instanceof AbstractBGTableModel){
			AbstractBGTableModel model = (AbstractBGTableModel)getModel();
			setTableColumnWidths(model, aColumn);
		}
        if (aColumn.getHeaderValue() == null) {
            int modelColumn = aColumn.getModelIndex();
            String columnName = getModel().getColumnName(modelColumn);
            aColumn.setHeaderValue(columnName);
        }
        getColumnModel().addColumn(aColumn);
    }
	/**
	 * A negative model width means use a default: min 15, max unbounded, preferred 75. An XML spec
	 * of "80" therefore gives min 15, preferred 80 and max Integer.MAX_VALUE.
	 */
	private void setTableColumnWidths(AbstractBGTableModel model, TableColumn aColumn){
		int modelColumn = aColumn.getModelIndex(), width = model.getColumnMinWidth(modelColumn);
    	if( width >= 0 )
    		aColumn.setMinWidth(width);
        else
        	aColumn.setMinWidth(15);
    	width = model.getColumnMaxWidth(modelColumn);
    	if( width >= 0 )
    		aColumn.setMaxWidth(width);
    	else
    		aColumn.setMaxWidth(Integer.MAX_VALUE);
    	width = model.getColumnPrefferedWidth(modelColumn);
    	if( width >= 0 )
    		aColumn.setPreferredWidth(width);
    	else
    		aColumn.setPreferredWidth(75);
	}
	/**
	 * Reapplies model widths to each view column through its model index, then repaints the table
	 * and the header.
	 */
	public void resetColumnsWidths(){
		if(getModel() instanceof AbstractBGTableModel){
			AbstractBGTableModel model = (AbstractBGTableModel)getModel();
			for(int i = 0, size = getColumnCount(); i < size; i++) {
				setTableColumnWidths(model, getColumnModel().getColumn(i));
	    	}
		}
		resizeAndRepaint();
		if( tableHeader != null )
			tableHeader.resizeAndRepaint();
	}
	/**
	 * Null shows as empty text. DateFormat.format(Object) accepts a Date or a Number.
	 */
	static abstract class AbstractTimeRenderer  extends DefaultTableCellRenderer.UIResource {
        private DateFormat  formatterDateTime;
        public AbstractTimeRenderer(String format) {
        	formatterDateTime = new SimpleDateFormat(format);
        }
        @Override
		public void setValue(Object value){
			setText((value == null) ? "" : formatterDateTime.format(value));
        }
    }
    static class DateTimeRenderer extends AbstractTimeRenderer {
		public DateTimeRenderer() {
			super("dd.MM.yyyy HH:mm:ss");
		}
    }
    static class DateHourRenderer extends AbstractTimeRenderer {
		public DateHourRenderer() {
			super("dd.MM.yyyy HH");
		}
	}
    static class DateRenderer extends AbstractTimeRenderer {
        public DateRenderer() {
			super("dd.MM.yyyy");
		}
    }

    static class BigDecimalRenderer extends DefaultTableCellRenderer.UIResource {
        BigDecimalRenderer() {
            // The dfs field initializer runs before this body, so it is ready here. The '.'
            // separator is fixed whatever the locale.
            dfs.setDecimalSeparator('.');
            formatter  = new DecimalFormat("0.00###", dfs);
        }
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        final DecimalFormat  formatter;

        @Override
		public void setValue(Object value){
            if (value != null) {
                // Value must be a BigDecimal. It is rounded half-even to 5 places, then "0.00###"
                // shows 2 to 5 decimals: 2.5 gives "2.50" and 2.1234567 gives "2.12346".
                value = ((BigDecimal)value).setScale(5, RoundingMode.HALF_EVEN);
                setText(formatter.format(value));
            } else {
                setText("");
            }
        }
    }

    static class MultiStringRenderer extends DefaultTableCellRenderer.UIResource {
        @Override
		public void setValue(Object value){
            if (value != null) {
                // Newlines become HTML breaks so the label wraps: "a\nb" becomes
                // "<html>a<br/>b</html>".
                setText("<html>" + value.toString().replaceAll("\\n", "<br/>") + "</html>");
            } else {
                setText("");
            }
        }
    }
    
    /**
     * Radio-button renderer that follows DefaultTableCellRenderer's handling of selection colours,
     * focus border and focus colours.
     */
    class RadioTableCellRenderer extends JRadioButton implements TableCellRenderer {
		protected Border noFocusBorder;
		public RadioTableCellRenderer() {
			super();
			noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
			setBorder(noFocusBorder);
		}
		private Color unselectedForeground;
		private Color unselectedBackground;
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (isSelected) {
				// The super setters are used so that per-cell colours do not overwrite the
				// remembered unselected colours.
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setForeground((unselectedForeground != null) ? unselectedForeground : table.getForeground());
				super.setBackground((unselectedBackground != null) ? unselectedBackground : table.getBackground());
			}
			setFont(table.getFont());
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				if (table.isCellEditable(row, column)) {
					super.setForeground(UIManager.getColor("Table.focusCellForeground"));
					super.setBackground(UIManager.getColor("Table.focusCellBackground"));
				}
			} else {
				setBorder(noFocusBorder);
			}
			// Only a Boolean changes the state. Any other value keeps whatever state the shared
			// renderer last had.
			if (value instanceof Boolean)
				setSelected((Boolean)value);
			return this;
		}
		/**
		 * Colours set from outside are remembered as the unselected colours.
		 */
		public void setForeground(Color c) {
			super.setForeground(c);
			unselectedForeground = c;
		}
		public void setBackground(Color c) {
			super.setBackground(c);
			unselectedBackground = c;
		}
		@Override
		public void updateUI() {
			// Resetting to null makes the table's own colours apply after a look-and-feel change.
			super.updateUI();
			setForeground(null);
			setBackground(null);
		}
		@Override
		public boolean isOpaque() { 
			Color back = getBackground();
			Component p = getParent(); 
			if (p != null) { 
				p = p.getParent(); 
			} 
			boolean colorMatch = (back != null) && (p != null) && 
			back.equals(p.getBackground()) && 
			p.isOpaque(); 
			return !colorMatch && super.isOpaque(); 
		} 
	}
	
    /**
     * Overriden createDefaultRenderers because we are use basic + own renderers 
     */
	@Override
	protected void createDefaultRenderers() {
		// JTable calls this from its constructor; entries put after super replace those for the
		// same class. Integer and int use the plain renderer, not JTable's Number renderer. Lazy
		// values are created on first lookup.
		super.createDefaultRenderers();
		defaultRenderersByColumnClass.put(int.class, new UIDefaults.ProxyLazyValue(
				"javax.swing.table.DefaultTableCellRenderer$UIResource"));
		defaultRenderersByColumnClass.put(Integer.class, new UIDefaults.ProxyLazyValue(
				"javax.swing.table.DefaultTableCellRenderer$UIResource"));
		defaultRenderersByColumnClass.put(Date.class, new DateRenderer());
		defaultRenderersByColumnClass.put(Column.Date.class, new DateRenderer());
		defaultRenderersByColumnClass.put(Column.DateTime.class, new DateTimeRenderer());
		defaultRenderersByColumnClass.put(Column.DateHour.class, new DateHourRenderer());
		defaultRenderersByColumnClass.put(BigDecimal.class, new BigDecimalRenderer());
		defaultRenderersByColumnClass.put(Column.Radio.class, new RadioTableCellRenderer());
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// A per-column renderer from a BasicBGTableModel, keyed by model index, wins over the
		// class-based lookup. A null one falls back to it.
		TableCellRenderer tableCellRenderer = null;
		TableModel tableModel = getModel(); 
		if(tableModel instanceof BasicBGTableModel){
			TableColumn tableColumn = getColumnModel().getColumn(column);
			tableCellRenderer = ((BasicBGTableModel)tableModel).getTableCellRenderer( tableColumn.getModelIndex() );
		}
		if( tableCellRenderer != null )
			return tableCellRenderer;
		return super.getCellRenderer(row, column);
	}
	@Override
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		return super.getDefaultRenderer(columnClass);
	}

	
	
	/**
	 * Initialize and build table menu popup
	 */

	@Override
	public void addNotify() {
		// super.addNotify runs configureEnclosingScrollPane, which creates tableHeaderButton, so
		// the header menu must be built after it.
		super.addNotify();
		initHeaderMenu();
		Component parent = getGroupParent();
		if(parent instanceof JComponent){
			// Table popup entries are keyed by the table name plus ".".
			BGSwingUtilites.buildPopupMenu(this, (JComponent) parent, getName()+".");
		}
	}
	protected void initHeaderMenu() {
		// There is no button unless the table is the direct view of a scroll pane.
		if(tableHeaderButton == null)
			return;
        // If the header menu builds no entries, the button is hidden.
        if( BGSwingUtilites.buildPopupMenu(tableHeaderButton, this, "table.", false).size() == 0 )
            tableHeaderButton.setVisible(false);
        else {
            tableHeaderButton.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    // Opens the menu just below the button.
                    tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0, tableHeaderButton.getHeight());
                }
            });
            JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();
            Component[] components = popupMenu.getComponents();
            // Each top-level menu component gets the table as a client property, so its actions
            // can reach it.
            for( Component c : components )
            	if( c instanceof JComponent )
            		((JComponent)c).putClientProperty("table", this);
        }
    }
	/**
	 * Returns the nearest AbstractBGUPanel ancestor, or null when there is none.
	 */
	protected Component getGroupParent(){
		Component parent = this;
		while( (parent = parent.getParent()) != null ){
			if( parent instanceof AbstractBGUPanel )
				return parent;
		}
		return parent;		
	}

	protected JButton tableHeaderButton;
    @Override
	protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        Container p = getParent();
        if (p instanceof JViewport) {
            Container gp = p.getParent();
            if (gp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) gp;
                JViewport viewport = scrollPane.getViewport();
                // Acts only when this table is the viewport's view.
                if (viewport == null || viewport.getView() != this)
                    return;
                // Keeping the vertical scrollbar makes the upper-right corner beside the header
                // available for the button.
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                tableHeaderButton = new JButton("...");
                tableHeaderButton.setBorder(null);
                tableHeaderButton.setFocusable(false);
                tableHeaderButton.putClientProperty("table", this);
                scrollPane.add(tableHeaderButton, ScrollPaneConstants.UPPER_RIGHT_CORNER);
            }
        }
    }
    @Override
	public void setModel(TableModel dataModel) {
    	super.setModel(dataModel);
    	// JTable's constructor also calls setModel, so the initial model gets the back-reference
    	// too.
    	if(dataModel instanceof BasicBGTableModel)
    		((BasicBGTableModel)dataModel).table = this;
    }
    
    private C context;
	/**
	 * Returns the cached context if set. Otherwise it walks up the ancestors: the first
	 * AbstractBGUPanel supplies it, and any other ancestor is tried through innerGetContext. A
	 * null result is not cached, so the next call searches again.
	 */
	public C getContext() {
		if( context != null)
			return context;
		Container parent = this;
		while( (parent = parent.getParent()) != null )
			if( parent instanceof AbstractBGUPanel )
				return context = (C)((AbstractBGUPanel)parent).getContext();
			else if( (context = innerGetContext(parent)) != null )
				return context;
		return null;
	}
	/**
	 * Hook for subclasses to take a context from a non-panel ancestor. Null means keep searching.
	 */
	protected C innerGetContext(Container parent){
		return null;
	}
	public JPopupMenu getPopupMenu(){
		// Lazily creates and installs the component popup, so callers always get a menu.
		JPopupMenu popupMenu = getComponentPopupMenu();
		if(popupMenu == null){
			popupMenu = new JPopupMenu();
			setComponentPopupMenu(popupMenu);
		}
		return popupMenu;
	}
}
