/*
 * Contract sub-panel that shows a paged table from the server, sorted by date, and sets one value
 * for the contract through a combo box and an OK button. Protected hooks supply the border title,
 * the panel type ("face" or any other value for mode), the combo model, the table name and the
 * load action. setData builds one request from the current page, the selected sort button and the
 * panel type. setDocument then fills the table, selects a combo index from the reply and sets the
 * page count. Page changes, sort toggles and OK all end in setData.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.BGToggleButton;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ContractSubPanelModeFaceBase extends ContractSubPanel
{
	
	/**
	 * Paging control whose page index and size go into every load request; property changes whose
	 * name starts with "to" reload the table.
	 */
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	/**
	 * Descending-sort button with action command "0", selected at start.
	 */
	private BGToggleButton jToggleButton1 = new BGToggleButton();
	/**
	 * Ascending-sort button with action command "1".
	 */
	private BGToggleButton jToggleButton2 = new BGToggleButton();
	/**
	 * Keeps one of the two sort buttons selected; the selected button's action command is sent as
	 * the "view" attribute.
	 */
	private ButtonGroup buttonGroup2 = new ButtonGroup();
	private BGTable table = new BGTable();
	private JPanel StatePanel = new JPanel();
	private JPanel SortPanel = new JPanel();
	private JPanel modeFacePanel = new JPanel();
	/**
	 * Its model is replaced from getModel() on every successful load, then one index is selected
	 * from the server's answer.
	 */
	private JComboBox comboBox = new JComboBox();
	private BGButton aplButton = new BGButton();
	
	public ContractSubPanelModeFaceBase()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The page panel key is the ContractSubPanel_Mode class name, whatever the concrete
		// subclass is.
		pagePanel.setKey(ContractSubPanel_Mode.class.getName());
		
		jToggleButton1.setIcon(ClientUtils.getIcon("item_down"));
		jToggleButton2.setIcon(ClientUtils.getIcon("item_up"));
		
		// Runs after jbInit, so the header comes from getTableName() together with the inherited
		// rb_name and moduleDoc.
		table.setHeader(rb_name, moduleDoc, getTableName());
	}
	
	private void jbInit() throws Exception
	{
		StatePanel.setLayout(new GridBagLayout());
		SortPanel.setLayout(new GridBagLayout());
		modeFacePanel.setLayout(new GridBagLayout());
		setLayout(new GridBagLayout());
		jToggleButton1.setActionCommand("0");
		jToggleButton1.setMargin(new Insets(2, 5, 2, 5));
		// Without an initial selection, ButtonGroup.getSelection() would return null when setData
		// reads the action command.
		jToggleButton1.setSelected(true);
		jToggleButton1.setToolTipText("По убыванию");
		jToggleButton1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jToggleButton1_actionPerformed(e);
			}
		});
		jToggleButton2.setActionCommand("1");
		jToggleButton2.setMargin(new Insets(2, 5, 2, 5));
		jToggleButton2.setToolTipText("По возрастанию");
		jToggleButton2.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jToggleButton2_actionPerformed(e);
			}
		});
		// getBorderName() is called from the constructor, before any subclass field initializers
		// have run, so an override can only rely on constants.
		modeFacePanel.setBorder(new BGTitleBorder(getBorderName()));
		aplButton.setText("OK");
		aplButton.setActionCommand("ok");
		aplButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				aplButton_actionPerformed(e);
			}
		});
		modeFacePanel.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		modeFacePanel.add(aplButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		StatePanel.add(modeFacePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		pagePanel.setBorder(new BGTitleBorder(" Страница "));
		SortPanel.setBorder(new BGTitleBorder(" Сортировка (дата) "));
		add(StatePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		StatePanel.add(SortPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		StatePanel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		SortPanel.add(jToggleButton1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		SortPanel.add(jToggleButton2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		pagePanel.init();
		pagePanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				String propertyName = e.getPropertyName();
				// Only property names with a "to" prefix trigger a reload; other property changes
				// fired by the page panel are ignored.
				if(propertyName != null && propertyName.startsWith("to"))
				{
					setData();
				}
			}
		});
		buttonGroup2.add(jToggleButton1);
		buttonGroup2.add(jToggleButton2);
	}
	
	protected String getBorderName()
	{
		return null;
	}
	
	/**
	 * The value "face" selects the face branch in setDocument and the OK handler, and any other
	 * value takes the mode branch; it is also sent as the "type" attribute.
	 */
	protected String getTypePanel() // face or mode
	{
		return null;
	}
	
	/**
	 * Called anew on each load; the OK handler casts the selected item of this model to
	 * ComboBoxItem.
	 */
	protected DefaultComboBoxModel getModel()
	{
		return null;
	}
	
	/**
	 * Server action used to load the table; an override changes only the action name, not the
	 * request attributes.
	 */
	protected String getLoadAction()
	{
		return "ContractModeFaceBase";
	}
	
	protected String getTableName()
	{
		return null;
	}
	
	@Override
	public void setData()
	{
		// Builds one load request from the current page, sort direction and panel type, then hands
		// the reply to setDocument.
		Request request = new Request();
		request.setModule(module);
		request.setAction(getLoadAction());
		request.setContractID(cid);
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		request.setAttribute("view", buttonGroup2.getSelection().getActionCommand());
		request.setAttribute("type", getTypePanel());
		
		setDocument(getDocument(request));
	}
	
	@Override
	public void setDocument(Document doc)
	{
		// When checkStatus rejects the reply, the table, combo box and page count are left
		// unchanged.
		if(ClientUtils.checkStatus(this, doc))
		{
			Element tableNode = XMLUtils.getElement(doc, "table");
			table.updateData(tableNode);
			
			if(getTypePanel().equals("face"))
			{
				comboBox.setModel(getModel());
				// A missing "face" attribute counts as "0"; "0" selects index 1 and any other
				// value index 2, so face="1" gives index 2.
				if("0".equals(XMLUtils.getAttributeValue(tableNode, "face", "0")))
				{
					comboBox.setSelectedIndex(1);
				}
				else
				{
					comboBox.setSelectedIndex(2);
				}
			}
			else
			{
				comboBox.setModel(getModel());
				// Mode uses the opposite mapping: a missing or "0" mode selects index 2, and any
				// other value index 1.
				if("0".equals(XMLUtils.getAttributeValue(tableNode, "mode", "0")))
				{
					comboBox.setSelectedIndex(2);
				}
				else
				{
					comboBox.setSelectedIndex(1);
				}
			}
			// The page count is read from the same table element once the rows are in.
			pagePanel.setPageCount(tableNode);
		}
	}
	
	private void jToggleButton1_actionPerformed(ActionEvent e)
	{
		setData();
	}
	
	private void jToggleButton2_actionPerformed(ActionEvent e)
	{
		setData();
	}
	
	private void aplButton_actionPerformed(ActionEvent e)
	{
		// The selected item's object is turned into a string, so values are compared as "0", "1"
		// or "2".
		ComboBoxItem item = (ComboBoxItem)comboBox.getSelectedItem();
		String value = String.valueOf(item.getObject());
		if(getTypePanel().equals("face"))
		{
			// "0" means nothing was chosen, so an error dialog is shown and the method returns
			// without reloading.
			if(value.equals("0"))
			{
				JOptionPane.showMessageDialog(this, "Выберете лицо", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return;
			}
			else if(value.equals("1"))
			{
				// Item "1" sends SetFcContract with "0" and item "2" sends it with "1"; any other
				// value sends nothing but still reloads.
				updateData("SetFcContract", "0");
			}
			if(value.equals("2"))
			{
				updateData("SetFcContract", "1");
			}
		}
		else
		{
			if(value.equals("0"))
			{
				JOptionPane.showMessageDialog(this, "Выберете режим", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return;
			}
			else if(value.equals("1"))
			{
				// Item "1" sets mode debet and item "2" sets credit.
				updateData("UpdateContractMode", "debet");
			}
			if(value.equals("2"))
			{
				updateData("UpdateContractMode", "credit");
			}
		}
		// Reloading after the update redraws the table and reselects the combo box from the
		// server's new state.
		setData();
	}
	
}
