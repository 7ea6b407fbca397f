/*
 * Extends a combo box with type-ahead search, separator rows and selection of items by id or key.
 * Typed characters go to a BGUComboBoxKeySelectionManager, and its current pattern is shown in a
 * tooltip above the box while the box has focus. Up and down move through matches while a pattern
 * exists. Separator rows are drawn as a line and cannot be selected, and the drop-down is widened
 * to the widest item text, measured once per data set.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.KeyValue;

public class BGUComboBox<I> extends JComboBox {
	private static final long serialVersionUID = 1L;

	private static final JSeparator separatorUI = new JSeparator(JSeparator.HORIZONTAL);

	private BGUComboBoxKeySelectionManager ksm = new BGUComboBoxKeySelectionManager();

	private Popup popup = null;

	private int columnWidth = 0;
	private int columns = 0;

	private boolean prefferedPopupWidthCalculated = false;
	private int prefferedPopupWidth = 0;
	
	public final static Object SEPARATOR = new Object() {
		@Override
		public String toString() {
			return "---";
		}		
	};
		
	public BGUComboBox(Class<? extends I> clazz) {
		super(new DefaultComboBoxModel());
		this.itemClazz = clazz;
		init();
	}


	public <K extends Comparable<K>, V> BGUComboBox(Class<? extends KeyValue> clazz, Class<? extends K> keyClass, Class<? extends V> valueClass) {
		super(new DefaultComboBoxModel());
		this.itemClazz = (Class<? extends I>) clazz;
		init();
	}

	private void init() {
		// Focus gain shows the current pattern and focus loss removes it, so the pattern tooltip
		// follows keyboard focus.
		setKeySelectionManager(ksm);
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				showPatternPopup();
			}
			public void focusLost(FocusEvent e) {
				hidePatternPopup();
			}			
		});
		
		addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
		    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		    	// Reads the popup as accessible child 0 of the UI, which requires a Basic-derived
		    	// combo UI; the list sits in a JScrollPane that is the popup's first child.
		    	BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(BGUComboBox.this, 0);
		    	Component comp = popup.getComponent(0);
		    	if (comp instanceof JScrollPane) {
		    		JScrollPane scrollpane = (JScrollPane)comp;
		    		if (!prefferedPopupWidthCalculated)
		    			calcComboPopupWidth();
		    		Dimension dim = scrollpane.getPreferredSize();
		    		// Only widens: a scroll pane already wider than the measured width is left
		    		// alone. Setting minimum, preferred and maximum to one size fixes the width.
		    		if (dim.width < prefferedPopupWidth) {
		    			dim.width = prefferedPopupWidth;
		    			scrollpane.setMaximumSize(dim);
		    			scrollpane.setPreferredSize(dim);
		    			scrollpane.setMinimumSize(dim);
		    		}
		    	}
		    }
		});
	}
	
	private void calcComboPopupWidth() {
		FontMetrics fm = getFontMetrics(getFont());
		BasicComboPopup popup = (BasicComboPopup)getUI().getAccessibleChild(this, 0);
		if (popup == null)
			return;
		// Starts from the box's preferred width and raises it to the widest item text, so a
		// 120-pixel box with a 150-pixel item gives 150.
		int size = (int) getPreferredSize().getWidth();
		for(int i = 0; i < getItemCount(); i++){
			 Object str = getItemAt(i);
			 if (size < fm.stringWidth(str.toString()))
				 size = fm.stringWidth(str.toString());
		}
		prefferedPopupWidth = size;
		prefferedPopupWidthCalculated = true;
	}

	private void showPatternPopup() {
		if (popup != null)
		{
			popup.hide();
			popup = null;
		}
		
		String s = ksm.getPattern();
		if (s != null) {
			Point p = getLocationOnScreen();
			JToolTip toolTip = new JToolTip();
			toolTip.setTipText(s);

			PopupFactory popupFactory = PopupFactory.getSharedInstance();
			// y is the box top minus the tooltip height, so the tip sits just above the box: a box
			// at y=200 with a 20-pixel tip puts it at 180. The earlier popup was hidden first, so
			// one tip shows at a time.
			popup = popupFactory.getPopup(this, toolTip, p.x,  (p.y - toolTip.getPreferredSize().height));
			popup.show();			
		}
	}

	private void hidePatternPopup() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	public boolean selectWithKeyChar(char keyChar) {
		if (keySelectionManager == null)
			keySelectionManager = createDefaultKeySelectionManager();

		// ksm does the matching and returns -1 when nothing matches; the tooltip is refreshed
		// either way.
		int index = ksm.selectionForKey(keyChar, getModel());
		showPatternPopup();

		if (index != -1) {
			setSelectedIndex(index);
			return true;
		} else
			return false;
	}

	public void processKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ESCAPE:
			// While a pattern exists, only key presses are handled here: character 27 (escape)
			// goes to ksm and the tooltip is redrawn. Otherwise the combo box handles Escape as
			// usual.
			if ((ksm.getPattern() != null) && (e.getID() == KeyEvent.KEY_PRESSED)) {
				ksm.selectionForKey((char) 27, dataModel);
				showPatternPopup();
			} else
				super.processKeyEvent(e);
			break;
		case KeyEvent.VK_UP:
			if ((ksm.getPattern() != null) && (e.getID() == KeyEvent.KEY_PRESSED)) {
				int index = ksm.findNext(dataModel, false);
				if (index >= 0)
					setSelectedIndex(index);
			} else
				super.processKeyEvent(e);
			break;
		case KeyEvent.VK_DOWN:
			if ((ksm.getPattern() != null) && (e.getID() == KeyEvent.KEY_PRESSED)) {
				int index = ksm.findNext(dataModel, true);
				if (index >= 0)
					setSelectedIndex(index);
			} else
				super.processKeyEvent(e);
			break;
		default:
			super.processKeyEvent(e);
			break;
		}
	}
	
	public void updateUI() {
		super.updateUI();
		separatorUI.updateUI();
		// Wraps whatever renderer exists after super.updateUI, so the wrapper must be built after
		// it. SEPARATOR, or any value whose text is "---", gets the shared separator; everything
		// else uses the old renderer.
		final ListCellRenderer oldRenderer = getRenderer();
		setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				if (value == SEPARATOR || (value != null && "---".equals(value.toString())))
					return separatorUI;
				return oldRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
	}
	
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (columns != 0) {
			Insets insets = getInsets(); 
			// With columns set, width is columns times the width of 'm' plus side insets: 10
			// columns, an 8-pixel 'm' and insets of 2 and 2 give 84. Height always comes from
			// LookAndFeelUtils.BUTTON_HEIGHT.
			size.width = columns * getColumnWidth() + insets.left + insets.right;
		}
		size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
		return size;
	}

	/**
	 * calculate width for a single column
	 */
	private int getColumnWidth() {
		if (columnWidth == 0) {
			FontMetrics metrics = getFontMetrics(getFont());
			columnWidth = metrics.charWidth('m');
		}
		return columnWidth;
	}

	private Class<? extends I> itemClazz;
	public I getSelectedItem() {
		// Throws ClassCastException if the selection is not of the constructor's class; a null
		// selection comes back as null.
		return itemClazz.cast(super.getSelectedItem());
	}

	public void setSelectedItem (Object anObject) {
		if (anObject == SEPARATOR || (anObject != null && "---".equals(anObject.toString())))
			return;
		// An Integer is matched against Id items by id, Integer items by value, String items by
		// text and KeyValue items by key. With ids 3 and 7, setSelectedItem(7) selects the second;
		// the first match wins.
		if (anObject instanceof Integer) {
			int size = this.getItemCount();
			Object o = null;
			for (int i = 0; i < size; i++) {
				o = this.getItemAt(i);
				if (o instanceof Id) {
					if (anObject.equals(((Id)o).getId())) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof Integer) {
					if (o.equals(anObject)) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof String) {
					if (o.equals(anObject.toString())) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof KeyValue) {
					if (((KeyValue)o).getKey().equals(anObject)) {
						super.setSelectedItem(o);
						return;
					}
				}
			}
		} else if (anObject instanceof KeyValue) {
			int size = this.getItemCount();
			Object o = null;
			for (int i = 0; i < size; i++) {
				o = this.getItemAt(i);
				if (anObject.equals(o)) {
					super.setSelectedItem(o);
					return;
				}
			}
		} else if (anObject instanceof String) {
			int size = this.getItemCount();
			Object o = null;
			for (int i = 0; i < size; i++) {
				o = this.getItemAt(i);
				if (o instanceof Id) {
					// A String is compared with Id items after Utils.parseInt, so "7" selects the
					// item with id 7.
					if (Utils.parseInt((String)anObject) == ((Id)o).getId()) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof Integer) {
					if (anObject.equals(o.toString())) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof String) {
					if (o.equals(anObject)) {
						super.setSelectedItem(o);
						return;
					}
				} else if (o instanceof KeyValue) {
					if (((KeyValue)o).getKey().equals(anObject)) {
						super.setSelectedItem(o);
						return;
					}
				}
			}
		}		
		super.setSelectedItem(anObject);
	}
	
	@Deprecated
	public void setItems(List<? extends I> items) {
		setData(items);
	}

	public void setData(List<? extends I> items) {
		// Copies the list into a new model, selects the first item if there is one, and clears the
		// width flag so the next opening measures the new items.
		setModel(new DefaultComboBoxModel<I>(new Vector<I>(items)));
		if (getItemCount()>0)
			setSelectedIndex(0);
		
		prefferedPopupWidthCalculated = false;
	}
}
