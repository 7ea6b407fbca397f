/*
 * Builds an admin tab that runs batch operations over a set of contracts. The left list is filled
 * from the open contract search tab. The right side stacks operation panels: eleven built-in ones,
 * then any that installed modules supply through a ContractGroupOperationFactory found by
 * reflection. Each operation starts collapsed to a checkbox, and opening it makes its panel
 * visible, which is what marks it enabled. Next passes one selected contract id and All passes
 * list.getListValues() to every enabled operation, in the order the operations were added, and all
 * operations share one elements map given through init.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.groupaction.AddContractGroup;
import seltevo.billing.module.admin.groupaction.AddContractTemplateComment;
import seltevo.billing.module.admin.groupaction.AddModule;
import seltevo.billing.module.admin.groupaction.AddResolvedService;
import seltevo.billing.module.admin.groupaction.AddScript;
import seltevo.billing.module.admin.groupaction.AddTariffGroup;
import seltevo.billing.module.admin.groupaction.BreakResolvedService;
import seltevo.billing.module.admin.groupaction.ChangeStatus;
import seltevo.billing.module.admin.groupaction.ChangeTariff;
import seltevo.billing.module.admin.groupaction.CloseTariff;
import seltevo.billing.module.admin.groupaction.OpenTariff;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.ContractOpen;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.XMLUtils;

public class ContractGroupOperation extends BGTabPanel {
	/**
	 * loadModules looks this up as the module package plus ".ContractGroupOperationFactory". Given
	 * the module id and title from a GetModules row, it returns the operation panels that module
	 * adds. Implementations need an accessible no-argument constructor, because they are created
	 * with newInstance.
	 */
	public interface ContractGroupOperationFactory {
		Collection<ContractGroupOperationItem> getContractGroupOperations( String mid, String title);
	}
	
	/**
	 * Contracts to act on; each entry is a ListItem with a selected flag and an "id" attribute set
	 * by getContracts.
	 */
	private BGControlPanelListSelect list = new BGControlPanelListSelect();
	/**
	 * Operations in display and execution order: built-ins first, then module-supplied ones.
	 */
	private Collection<ContractGroupOperationItem> operations = new ArrayList<ContractGroupOperationItem>();
	/**
	 * One map instance handed to every operation's init, so all items see the same map; this class
	 * only passes it on.
	 */
	private Map<String, Element> elements = new HashMap<String, Element>(); 
	
	public ContractGroupOperation() {
		super( "groupOperation", "Групповые операции");
		module = "admin"; 
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		final BGButton getContracts = new BGButton( "Договоры");
		final BGButton next = new BGButton( "Следующий");
		final BGButton all = new BGButton( "Все");
		
		// Only the width is fixed, at 200; the height stays the button's own preferred height, so
		// Next and All get equal widths.
		next.setPreferredSize( new Dimension( 200, next.getPreferredSize().height));
		all.setPreferredSize( new Dimension( 200, all.getPreferredSize().height));
		
		JPanel panelLeft = new JPanel( new GridBagLayout());
		JPanel panelRight = new JPanel( new GridBagLayout());
		JPanel panel = new JPanel( new GridBagLayout());

		list.setBorder( new BGTitleBorder( " Договоры "));

		panelLeft.add( getContracts, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		        new Insets( 0, 0, 0, 0), 0, 0));
		panelLeft.add( list, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
		        new Insets( 0, 0, 0, 0), 0, 0));
		
		panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		        new Insets( 0, 0, 0, 5), 0, 0));
		
		panel.add( next, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		        new Insets( 0, 0, 0, 5), 0, 0));
		
		panel.add( all, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		        new Insets( 0, 0, 0, 0), 0, 0));
		
		panelRight.add( panel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		        new Insets( 0, 0, 5, 5), 0, 0));
		
		// The variable is reused: the button row is already placed in panelRight, and this new
		// panel becomes the scrolled column of operations.
		panel = new JPanel( new GridBagLayout());
		
		panelRight.add( new JScrollPane( panel), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
		        new Insets( 5, 0, 5, 5), 0, 0));

		// Built-in operations are added in this fixed order, which is also the order in which they
		// are shown and run.
		operations.add( new ChangeStatus().init( elements));
		operations.add( new AddTariffGroup().init( elements));
		operations.add( new OpenTariff().init( elements));
		operations.add( new CloseTariff().init( elements));
		operations.add( new AddModule().init( elements));
		operations.add( new AddResolvedService().init( elements));
		operations.add( new BreakResolvedService().init( elements));
		operations.add( new ChangeTariff().init( elements));
		operations.add( new AddScript().init( elements));
		operations.add( new AddContractTemplateComment().init( elements));
		operations.add( new AddContractGroup().init( elements));
		
		// Module-supplied operations are appended after the built-ins. This must happen before the
		// loop below, or they would never get a row.
		loadModules();
		
		for( final ContractGroupOperationItem o : operations) {
			// gridy is the current component count, so each add takes the next free row: the first
			// item goes in row 0, its collapsed checkbox in row 1, the second item in row 2, and
			// so on.
			panel.add( o, new GridBagConstraints( 0, panel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			        new Insets( 0, 5, 0, 5), 0, 0));

			// Each operation starts hidden, so isOperationEnabled is false until the user opens
			// it.
			o.setVisible( false);
			
			// An unticked checkbox shown in the row below the hidden item while it is collapsed.
			final JCheckBox ocb = new JCheckBox( o.getOperationTitle(), false);
			
			panel.add( ocb, new GridBagConstraints( 0, panel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			        new Insets( 0, 10, 0, 5), 0, 0));
			
			ocb.setVisible( true);
			
			// This ticked checkbox is passed with the item to BGComponentBorder, and the result
			// becomes the item's border.
			final JCheckBox checkBox = new JCheckBox( o.getOperationTitle(), true);
			
			checkBox.setFocusPainted( false);
			
			BGComponentBorder b = new BGComponentBorder( checkBox, o, BorderFactory.createEtchedBorder());
			
			// Unticking the border checkbox collapses the item. It hides the item, which disables
			// the operation, and shows ocb again, reset to unticked.
			checkBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e) {
					o.setVisible( false);
					ocb.setVisible( true);
					ocb.setSelected( false);
				}
			});
			o.setBorder( b);
			
			// Ticking ocb opens the item and hides ocb. It also re-ticks the border checkbox,
			// since that box was left unticked when the item was last collapsed.
			ocb.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e) {
					o.setVisible( true);
					ocb.setVisible( false);
					checkBox.setSelected( true);
				}
			});
		}
		
		// Glue with weighty 1 takes the spare height, so the rows stay packed at the top.
		panel.add( Box.createVerticalGlue(), new GridBagConstraints( 0, panel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		        new Insets( 0, 0, 0, 0), 0, 0));
		
		JSplitPane mainSplit = new JSplitPane();
		mainSplit.setBorder( null);
		mainSplit.setDividerSize( 5);
		// The left pane starts 250 pixels wide; "left" and "right" are JSplitPane's constraint
		// strings for the two sides.
		mainSplit.setDividerLocation( 250);
		mainSplit.add( panelLeft, "left");
		mainSplit.add( panelRight, "right");

		setLayout( new GridBagLayout());
		add( mainSplit, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		        new Insets( 0, 0, 0, 0), 0, 0));

		// Next handles one contract per press. It runs the first selected entry through every
		// enabled operation, then deselects it so the next press moves on. Entries start selected,
		// so with three contracts three presses cover them all and a fourth does nothing. An entry
		// without an id is deselected without running anything.
		next.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				for( int i = 0; i < list.getList().getModel().getSize(); i++) {
					ListItem item = (ListItem)list.getList().getModel().getElementAt( i);
					
					if( !item.isSelected()) {
						continue;
					}
					String id = (String)item.getAttribute( "id");
					if( id != null) {
						doOperation( id);
					}
					item.setSelected( false);
					list.repaint();
					break;
				}
			}
		});
		// Hands list.getListValues() to the operations in one pass, then clears every selection,
		// which leaves Next with nothing to do.
		all.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				doOperation( list.getListValues());
				list.setListItemSelected( false);
			}
		});
		getContracts.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				getContracts();
			}
		});
	}
	
	/**
	 * Asks the server for the module list. For each row it tries to load a factory class from the
	 * package in attribute f4 and adds that factory's operations, using f0 as the module id and f1
	 * as the title. Any failure for a row, such as a missing class, is swallowed, and that module
	 * adds nothing.
	 */
	public void loadModules() {
		final Request req = new Request();
		req.setModule( "service"); 
		req.setAction( "GetModules");

		final Document doc = TransferManager.getDocument( req, this);
		// module data
		Element data = XMLUtils.selectElement( doc, "//table/data");

		// Only element children are rows; text nodes such as whitespace between them are skipped.
		final NodeList nodeList = data.getChildNodes();
		for( int i = 0; i < nodeList.getLength(); i++) {
			final Node node = nodeList.item( i);
			if( node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element el = (Element)node;
			String mid = el.getAttribute( "f0");
			String title = el.getAttribute( "f1");
			String pkg = el.getAttribute( "f4");
			try {
				// The cast is unchecked under erasure, so the isAssignableFrom test below is what
				// ensures the class implements the interface before newInstance.
				@SuppressWarnings( "unchecked")
				Class<ContractGroupOperationFactory> clazz = (Class<ContractGroupOperationFactory>)Class.forName( pkg + ".ContractGroupOperationFactory");
				if( clazz == null) {
					continue;
				}
				if( !ContractGroupOperationFactory.class.isAssignableFrom( clazz)) {
					continue;
				}
				ContractGroupOperationFactory f = clazz.newInstance();
				Collection<ContractGroupOperationItem> items = f.getContractGroupOperations( mid, title);
				// Each returned item gets the shared elements map through init, exactly like the
				// built-ins.
				for( ContractGroupOperationItem o : items) {
					operations.add( o.init( elements));
				}
			} catch( Exception e) {
			}
		}
	}
	
	/**
	 * Получает текущий набор договоров из вкладки "Открыть договор"
	 */
	public void getContracts() {
		// Contracts come from the tab with id "findContract". If that tab is not open, an error
		// asks the user to choose contracts there, and the list is left unchanged.
		ContractOpen contractOpen = (ContractOpen)ShellFrame.getFrame().getTabbedPane().getTab( "findContract");
		if ( contractOpen == null){
			JOptionPane.showMessageDialog( this,
					"Выберите договора в панели открытия договора.",
					"Ошибка", JOptionPane.ERROR_MESSAGE);
			return;						
		}
		
		final List<ContractOpen.ContractEntry> contracts = contractOpen.getContracts();
		// A new model replaces the old one, so earlier entries and their selection are dropped.
		// Every contract starts selected, with its id stored as a string in the "id" attribute.
		DefaultListModel model = new DefaultListModel();
		for( ContractOpen.ContractEntry c : contracts) {
			ListItem li = new ListItem( c.getTitle(), true);
			li.setAttribute( "id", String.valueOf( c.getId()));
			model.addElement( li);
		}			
		list.getList().setModel( model);
	}

	/**
	 * Runs every visible operation in collection order with the same cids. The boolean result is
	 * not checked, so an operation returning false does not stop the ones after it.
	 */
	private void doOperation( final String cids) {
		for( final ContractGroupOperationItem item : operations) {
			if( !item.isOperationEnabled()) {
				continue;
			}
			item.doItemOperation( cids);
		}
	}
	
	/**
	 * Base for one operation panel. Subclasses give the title and the work in doItemOperation, may
	 * fill their controls in setData, and are enabled exactly while visible.
	 */
	public abstract static class ContractGroupOperationItem extends BGUPanel {
		protected Map<String, Element> elements;
		
		/**
		 * Uses a client context for "admin" with mid 0; the next constructor lets the caller give
		 * the module and mid instead.
		 */
		public ContractGroupOperationItem( LayoutManager layout) {
			super( layout, new ClientContext( "admin", 0, 0, null, null));
		}
		
		public ContractGroupOperationItem( String module, int mid, LayoutManager layout) {
			super( layout, new ClientContext( module, mid, 0, null, null));
		}
		
		/**
		 * Stores the shared map before calling setData, so overrides can read it. Returns this so
		 * the call can sit inside operations.add.
		 */
		protected ContractGroupOperationItem init( Map<String, Element> elements) {
			this.elements = elements;
			setData();
			return this;
		}

		/**
		 * Hook for subclasses; does nothing by default.
		 */
		protected void setData() {
		}
		
		/**
		 * cids is either one contract id from Next or the value of list.getListValues() from All.
		 */
		protected abstract boolean doItemOperation( final String cids);

		/**
		 * Builds a read-only text block that looks like a label. It is disabled, yet its disabled
		 * text color is the panel foreground; it wraps at word boundaries and uses the panel
		 * background.
		 */
		protected JTextArea getTextArea( final String text) {
			JTextArea t = new JTextArea();
			t.setEnabled( false);
			t.setWrapStyleWord( true);
			t.setLineWrap( true);
			t.setBackground( getBackground());
			t.setForeground( getForeground());
			t.setDisabledTextColor( getForeground());
			t.setText( text);
			return t;
		}
		
		/**
		 * Used as the text of both the collapsed checkbox and the checkbox in the border.
		 */
		protected abstract String getOperationTitle();
		
		/**
		 * An operation counts as chosen only while its own panel is visible, that is, after the
		 * user opened it and before they unticked it.
		 */
		protected boolean isOperationEnabled() {
			return isVisible();
		}
	}
}
