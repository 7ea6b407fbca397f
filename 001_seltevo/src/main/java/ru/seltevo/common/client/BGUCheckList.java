/*
 * Shows a list of items, each drawn as a check box, with buttons to check all, clear and invert
 * the checks. The check state lives in ListItem wrappers held in a DefaultListModel, not in the
 * JList selection, so the list highlight only marks the current row. Clicks and the space key
 * toggle a row through a CheckListener, and every change fires an itemChange property event. In
 * single-select mode checking a row clears the rest and the buttons are hidden. Results come back
 * as items, ids or an id bit mask.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGButton;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public class BGUCheckList<I> extends JPanel {
	private class ListItem {
		I item;
		boolean selected;
		public void invertSelected() {selected=!selected;}
		/**
		 * Items implementing IdTitle show their title, others their String.valueOf text; the
		 * renderer displays this text.
		 */
		public String toString() {return (item instanceof IdTitle)?(((IdTitle)item).getTitle()):(String.valueOf(item));}
	}
	
	private class CheckListener extends MouseAdapter implements MouseListener, KeyListener {
		public CheckListener() {
			// The listener registers itself on the list when built, so creating one is all the
			// wiring needed; the list field is initialised before the constructor body runs.
			list.addMouseListener(this);
			list.addKeyListener(this);
		}
		public void keyPressed(KeyEvent e) {
			if (e.getKeyChar() ==' ')
				doCheck(list.getSelectedIndex());
		}
		public void mouseClicked(MouseEvent e) {
			// Toggles the row at the click point; an empty list gives index -1, which doCheck
			// ignores.
			doCheck(list.locationToIndex(e.getPoint()));
		}

		protected void doCheck(int index) {
			// A disabled list keeps its checks unchanged.
			if (index > -1 && list.isEnabled()) {
				ListItem item = (ListItem)list.getModel().getElementAt(index);
				item.selected = !item.selected;
				list.repaint();
			} //if
		}
		public void keyReleased(KeyEvent e) {}
		public void keyTyped(KeyEvent e) {}				
	}
	
	private class CheckListCellRenderer extends JCheckBox implements ListCellRenderer {
		Border m_noFocusBorder;
		public CheckListCellRenderer() {
			super();
			m_noFocusBorder = new EmptyBorder(1, 5, 1, 5);
			setOpaque(true);
			setBorder(m_noFocusBorder);
		}
		public Component getListCellRendererComponent(JList list,Object value, int index, boolean isSelected, boolean cellHasFocus) {
			setFont(list.getFont());
			// value is always a ListItem here, since setData only adds ListItem wrappers.
			setText(value.toString());
			ListItem item = (ListItem) value;
			setSelected(item.selected);
			// The highlight follows the JList selection while the tick follows ListItem.selected;
			// the two are independent.
			setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			return this;
		}
	}
	
	private final JList list = new JList();
	private JPanel panel = new JPanel(new GridLayout(1, 0 , 5 , 0));
	private BGButton buttonInvertSelect = new BGButton();
	private BGButton buttonClearSelect = new BGButton();
	private BGButton buttonAllSelect = new BGButton();

	public BGUCheckList() {
		this(false);
	}
	
	public BGUCheckList(boolean singleSelect) {
		super(new GridBagLayout());

		add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		buttonAllSelect.setActionCommand("all");
		buttonAllSelect.setMargin(new Insets(2, 2, 2, 2));
		buttonAllSelect.setText("Все");
		buttonAllSelect.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        buttonAllSelect_actionPerformed(e);
		      }
		    });
	    buttonClearSelect.setActionCommand("clear");
	    buttonClearSelect.setMargin(new Insets(2, 2, 2, 2));
	    buttonClearSelect.setText("Сброс");
	    buttonClearSelect.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          buttonClearSelect_actionPerformed(e);
	        }
	      });
	    buttonInvertSelect.setMargin(new Insets(2, 2, 2, 2));
	    buttonInvertSelect.setText("Инверт.");
	    buttonInvertSelect.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          buttonInvertSelect_actionPerformed(e);
	        }
	      });
	    
	    panel.add(buttonAllSelect);
	    panel.add(buttonClearSelect);
	    panel.add(buttonInvertSelect);
	    add(panel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
	            new Insets(5, 0, 0, 0), 0, 0));		
	    
	    list.setModel(new DefaultListModel());
	    list.setCellRenderer(new CheckListCellRenderer());
	    // Only the highlighted row is single; check marks are tracked separately and may be many.
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    
	    if (singleSelect)
	    {
	    	new CheckListener()
	    	{
	    		public void keyPressed(KeyEvent e)
	    		{
	    			super.keyPressed(e);
	    			// The old and new values differ, so PropertyChangeSupport always delivers the
	    			// event; listeners should treat itemChange as a signal and ignore the values.
	    			firePropertyChange("itemChange", "1", "2");
	    		}
	    		public void mouseClicked(MouseEvent e) {
	    			super.mouseClicked(e);
	    			firePropertyChange("itemChange", "1", "2");
	    		}
	    		protected void doCheck(int index)
	    		{
	    			if (index > -1 && list.isEnabled()) {
	    				ListItem item = (ListItem)list.getModel().getElementAt(index);
	    				// Checking an unchecked row first clears every row, which fires its own
	    				// itemChange, and then checks this one, so at most one stays checked.
	    				// Toggling a checked row leaves none checked.
	    				if (!item.selected)
	    					setSelected(false);
	    				item.selected = !item.selected;
	    				list.repaint();
	    			}
	    		}
	    	};
	    	// Check-all and invert could leave several rows checked, so the button panel is
	    	// hidden.
	    	setButtonPanelVisible(false);
	    }
	    else
	    {
	    	new CheckListener() {
	    		public void keyPressed(KeyEvent e)
	    		{
	    			super.keyPressed(e);
	    			firePropertyChange("itemChange", "1", "2");
	    		}
	    		public void mouseClicked(MouseEvent e)
	    		{
	    			super.mouseClicked(e);
	    			firePropertyChange("itemChange", "1", "2");
	    		}
	    	};	    	
	    }	
	}

	private void buttonInvertSelect_actionPerformed(ActionEvent e) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for(int i=0; i<model.getSize(); i++)
			((ListItem)model.getElementAt(i)).invertSelected();
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	private void buttonClearSelect_actionPerformed(ActionEvent e) {
		setSelected(false);
	}

	private void buttonAllSelect_actionPerformed(ActionEvent e) {
		setSelected(true);
	}

	public void setButtonPanelVisible(boolean b)
	{
		panel.setVisible(b);
	}
	
	public void setSelected(Collection<?> items) {
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    for(int i=0; i<model.getSize(); i++) 
	    {
	    	ListItem item = (ListItem)model.getElementAt(i);
	    	// A row is checked if the collection holds the item itself or, for Id items, its id;
	    	// every other row is unchecked. For example, with items whose ids are 2 and 5, a set
	    	// containing 5 checks only the second row.
	    	if (items.contains(item.item) || ((item.item instanceof Id) && items.contains(((Id)item.item).getId())))
	    		item.selected = true;
	    	else
	    		item.selected = false;
	    }
	    list.repaint();
	    firePropertyChange("itemChange", "1", "2");
	}
	
	public void setSelected(boolean selected) {
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    for(int i=0; i<model.getSize(); i++) 
	    {
	    	ListItem item = (ListItem)model.getElementAt(i);
	    	item.selected = selected;
	    }
	    list.repaint();
	    firePropertyChange("itemChange", "1", "2");
	}	
	
	public Set<I> getSelected()
	{
		// Equal items collapse into one entry because a HashSet is returned.
		Set<I> result = new HashSet();
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    for(int i=0; i<model.getSize(); i++) 
	    {
	    	ListItem item = (ListItem)model.getElementAt(i);
	    	if (item.selected)
	    		result.add(item.item);
	    }
	    return result;
	}

	public Set<Integer> getSelectedIds()
	{
		Set<Integer> result = new HashSet<Integer>();
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    for(int i=0; i<model.getSize(); i++) 
	    {
	    	ListItem item = (ListItem)model.getElementAt(i);
	    	if (item.selected)
	    		result.add(((Id)item.item).getId());
	    }
	    return result;
	}

	public void setData(List<? extends I> items) {
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    // Replacing the data drops all checks; every new row starts unchecked.
	    model.removeAllElements();
	    for(I v : items) 
	    {
	    	ListItem item = new ListItem();
	    	item.item = v; 
	    	model.addElement(item);
	    }
	    list.repaint();
	    firePropertyChange("itemChange", "1", "2");
	}
	
	public long getSelectedMask()
	{
		long result = 0;
	    DefaultListModel model = (DefaultListModel) list.getModel();
	    for(int i=0; i<model.getSize(); i++) 
	    {
	    	ListItem item = (ListItem)model.getElementAt(i);
	    	if (item.selected)
	    		result|=(long)1<<((Id)item.item).getId();
	    }
	    return result;
	}
}
