/*
 * A Swing panel for editing a house address: city, area, quarter and street combo boxes, house
 * number, postal index, flat count, a date panel and a free-text comment. setAddressMap loads the
 * area, quarter and street lists and the city items from one XML document. Picking a city refills
 * the other three combo boxes with that city's entries. Changing the street, or pressing Enter in
 * the house field, asks the server for the postal index and writes it into box_index. Callers
 * preselect saved values through the set*ComboBox methods and call checkAddress before saving;
 * setAddressMap must run before any city is selected.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class HouseEditor extends BGPanel implements ActionListener{
	
	/**
	 * Public fields, so owners read and write values directly; every combo item is a ComboBoxItem
	 * whose object is an id compared as a string.
	 */
	public BGComboBox city = new BGComboBox();
	public BGComboBox area = new BGComboBox();
	public BGComboBox quarter = new BGComboBox();
	public BGComboBox street = new BGComboBox();
	public JTextArea comment = new JTextArea();
	public JTextField house = new JTextField();
	public IntTextField box_index = new IntTextField();
	public IntTextField amount = new IntTextField();
	public BGControlPanelDate datePanel = new BGControlPanelDate();
	
	/**
	 * Stay null until setAddressMap runs; setAddressToEditor and setAddresInComboBox dereference
	 * them, so city selection and preselection need the map loaded first.
	 */
	private AddressList areasList = null;
	private AddressList quartersList = null;
	private AddressList streetsList = null;
	
	@Override
    public void init(JFrame parentFrame, String module, int mid)
    {
        // The caller's module is replaced before it is passed up, so this panel always works under
        // "admin", whatever the caller asks for.
        module = "admin";
        super.init(parentFrame, module, mid);
    }
	
	public HouseEditor()
	{
		// Layout errors are only printed, so construction still returns a panel even if jbInit
		// fails partway.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception
	{
		// Grid: row 0 holds city (column 0), area (1) and street (columns 2 to 4); row 1 holds
		// quarter, house, amount, index and the date panel in columns 0 to 4; the comment spans
		// all five columns in row 3 and is the only cell with vertical weight, so it takes any
		// extra height.
		setLayout(new GridBagLayout());
		
		JPanel cityPanel = new JPanel(new GridBagLayout());
		JPanel areaPanel = new JPanel(new GridBagLayout());
		JPanel quarterPanel = new JPanel(new GridBagLayout());
		JPanel streetPanel = new JPanel(new GridBagLayout());
		JPanel housePanel = new JPanel(new GridBagLayout());
		JPanel box_indexPanel = new JPanel(new GridBagLayout());
		JPanel amountPanel = new JPanel(new GridBagLayout());
		JPanel commentPanel = new JPanel(new GridBagLayout());
		JPanel podPanel = new JPanel(new GridBagLayout());
		
		cityPanel.setBorder(new BGTitleBorder(" Город "));
		areaPanel.setBorder(new BGTitleBorder(" Район "));
		quarterPanel.setBorder(new BGTitleBorder(" Квартал "));
		streetPanel.setBorder(new BGTitleBorder(" Улица "));
		housePanel.setBorder(new BGTitleBorder(" Дом/Дробь "));
		box_indexPanel.setBorder(new BGTitleBorder(" Индекс "));
		amountPanel.setBorder(new BGTitleBorder(" Квартир "));
		commentPanel.setBorder(new BGTitleBorder(" Комментарий "));
		podPanel.setBorder(new BGTitleBorder(" Диапазоны подъездов "));
	
		// Fixed 40-pixel height with word wrapping keeps the comment to about two visible lines;
		// longer text scrolls inside jScrollPane1.
		comment.setMinimumSize(new Dimension(485, 40));
		comment.setOpaque(true);
		comment.setPreferredSize(new Dimension(485, 40));
		comment.setText("");
		comment.setLineWrap(true);
		comment.setRows(2);
		comment.setWrapStyleWord(true);
	
		city.setMinimumSize(new Dimension(110, 25));
		city.setPreferredSize(new Dimension(110, 25));
		house.setMinimumSize(new Dimension(4, 24));
		house.setPreferredSize(new Dimension(59, 24));
		box_index.setMinimumSize(new Dimension(70, 24));
		box_index.setPreferredSize(new Dimension(59, 24));
		box_index.setColumns(6);
		box_index.setHorizontalAlignment(SwingConstants.CENTER);
		amount.setMinimumSize(new Dimension(37, 24));
		amount.setPreferredSize(new Dimension(59, 24));
		amount.setColumns(3);
	
		JScrollPane jScrollPane1 = new JScrollPane(comment);
		jScrollPane1.setMinimumSize(new Dimension(22, 40));
		jScrollPane1.setPreferredSize(new Dimension(488, 40));
		
		add(cityPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		    new Insets(0, 0, 0, 0), 0, 0));
		cityPanel.add(city, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                           new Insets(0, 5, 5, 5), 0, 0));
		add(areaPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                           new Insets(0, 0, 0, 0), 0, 0));
	    areaPanel.add(area, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                   new Insets(0, 5, 5, 5), 0, 0));
		street.setMaximumSize(new Dimension(120, 24));
		street.setPreferredSize(new Dimension(120, 24));
		add(streetPanel, new GridBagConstraints(2, 0, 3, 1, 1.0, 0.0,
		                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                           new Insets(0, 0, 0, 0), 0, 0));
		streetPanel.add(street, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                   new Insets(0, 5, 5, 5), 0, 0));
		add(housePanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
		                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                       new Insets(0, 0, 0, 0), 0, 0));
		housePanel.add(house, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
		                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                             new Insets(0, 5, 5, 5), 0, 0));
		add(box_indexPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
		                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                       new Insets(0, 0, 0, 0), 0, 0));
		box_indexPanel.add(box_index, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                    new Insets(0, 5, 5, 5), 0, 0));
		add(amountPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
		                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                             new Insets(0, 0, 0, 0), 0, 0));
		amountPanel.add(amount, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                       new Insets(0, 5, 5, 5), 0, 0));
		add(datePanel, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0), 0, 0));
		add(commentPanel, new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
		commentPanel.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 5), 0, 0));
		add(quarterPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
		quarterPanel.add(quarter, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                         new Insets(0, 5, 5, 5), 0, 0));
        // A city change rebuilds the dependent combo boxes, while a street change or Enter in the
        // house field refreshes the postal index; the house field fires only on Enter, not on each
        // keystroke.
        city.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
        	   setAddressToEditor();
           }
        });
        street.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	   setIndex();
            }
         });
        house.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	   setIndex();
      }
   });

	}

	public void actionPerformed(ActionEvent e) {
	}
	
	public void setAddressMap(Document doc) {
		// Each list comes from its own node under /data, and cities come from /data/cities; the
		// three lists keep entries for every city and are filtered later in setAddressToEditor.
		areasList = new AddressList(XMLUtils.selectNode(doc, "/data/areas"));
		streetsList = new AddressList(XMLUtils.selectNode(doc, "/data/streets"));
		quartersList = new AddressList(XMLUtils.selectNode(doc, "/data/quarters"));
		city.setModel(ClientUtils.buildComboBox(XMLUtils.selectNode(doc, "/data/cities"), null));
	}
	
	/**
	 * Linear search by id string; an unknown id falls back to the first city. Example: items with
	 * ids "1" and "5" and cityId "5" select index 1. A null cityId throws, and an empty combo
	 * makes setSelectedIndex(0) throw IllegalArgumentException.
	 */
	public void setCityComboBox(String cityId) {
		boolean find = false;
		for (int i = 0; i < city.getItemCount(); i++) {
			ComboBoxItem item = (ComboBoxItem) city.getItemAt(i);
			if (cityId.equals(item.getObject().toString())){
				city.setSelectedIndex(i);
				find = true;
				break;
			}
		}
		if( !find ) city.setSelectedIndex(0);
	}
	
	public void setStreetComboBox(String addressId) {
		setAddresInComboBox(street, streetsList, addressId);
	}
	
	public void setAreaComboBox(String addressId) {
		setAddresInComboBox(area, areasList, addressId);
	}
	
	public void setQuarterComboBox(String addressId) {
		setAddresInComboBox(quarter, quartersList, addressId);
	}
	
	/**
	 * Same search as setCityComboBox, but with no fallback to the first item. An id of "0" that is
	 * not found leaves the current selection unchanged. A non-numeric id makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	private void setAddresInComboBox(JComboBox comboBox, AddressList addr, String addressId) {
		boolean find = false;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ComboBoxItem item = (ComboBoxItem) comboBox.getItemAt(i);
			if (addressId.equals(item.getObject().toString())) {
				comboBox.setSelectedIndex(i);
				find = true;
				break;
			}
		}
		// address not among the selected city's items: insert it on top, marked as belonging to another city
		if( !find && !addressId.equals("0") ){
			// The lookup covers the whole list, not only the selected city. Example: streets 10
			// and 11 are shown for the current city and addressId "42" belongs to another city, so
			// item 42 is inserted at index 0 and selected.
			Map<String, String>  val = addr.getAddressById(Integer.valueOf(addressId));
			if( val != null ){
				ComboBoxItem item = new ComboBoxItem(addressId, val.get("title") + "[неверный город]");
				// Copying every attribute gives the inserted item the same keys as the built
				// items, so later calls such as item.get("id") in setIndex still work.
				for (String key : val.keySet()) {
					item.put(key, val.get(key));
				}
				((DefaultComboBoxModel)comboBox.getModel()).insertElementAt(item, 0);
				comboBox.setSelectedIndex(0);
			} else comboBox.setSelectedIndex(-1);
		}
	}

	private void setAddressToEditor() {
		// Throws if no city is selected, since getSelectedItem returns null; the id must parse as
		// an integer.
		int cityid = Integer.valueOf(((ComboBoxItem)city.getSelectedItem()).getObject().toString());
		areasList.buildComboBox(area, cityid, false, true);
		quartersList.buildComboBox(quarter, cityid, false, true);
		// Streets are built with a different last flag from areas and quarters; all three use the
		// same city id.
		streetsList.buildComboBox(street, cityid, false, false);
	}
	
	private void setIndex() {
		// The request goes to the module set in init, with the action GetHouseIndex.
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetHouseIndex");
		ComboBoxItem item = (ComboBoxItem)street.getSelectedItem();
		// An empty street selection is sent as -1, so the request is still made without a street.
		if ( item != null) request.setAttribute("street_id", item.get("id"));
		else request.setAttribute("street_id", -1);
		// Trimmed so surrounding spaces do not change the lookup; an empty house is still sent.
		request.setAttribute("houseAndFrac", house.getText().trim());
		Document doc = this.getDocument(request);
		// Only a document that passes checkStatus updates the field; otherwise box_index keeps its
		// previous text. On success the returned value overwrites anything the user typed.
		if (ClientUtils.checkStatus(this, doc)) {
			Element index = XMLUtils.selectElement(doc, "/data/index");
			box_index.setText(index.getAttribute("value"));
		}
	}


	/**
	 * Checks run in a fixed order, and only the first failure is shown, in an error dialog; city,
	 * area, quarter, street, house and amount are required. Whitespace-only text counts as empty.
	 * Index, date and comment are not checked.
	 */
	public boolean checkAddress() {
		if (city.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(parentFrame, "Не выбран город", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (area.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(parentFrame, "Не выбран район", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (quarter.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(parentFrame, "Не выбран квартал", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (street.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(parentFrame, "Не выбрана улица", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if ("".equals(house.getText().trim())) {
			JOptionPane.showMessageDialog(parentFrame, "Не введено обязательное поле:  дом", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if ("".equals(amount.getText().trim())) {
			JOptionPane.showMessageDialog(parentFrame, "Не введено обязательное поле:  количество", "Сообщение",
                    JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * These return the live lists, not copies; each is null until setAddressMap has run.
	 */
	public AddressList getAreasList() {
		return areasList;
	}

	public AddressList getQuartersList() {
		return quartersList;
	}

	public AddressList getStreetsList() {
		return streetsList;
	}
	
}
