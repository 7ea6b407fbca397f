/*
 * Edits one address parameter of a contract in a card layout with three panels: address details,
 * house search, and a new-house editor. setData loads the address with an "AddressInfo" request
 * and setDocument fills the fields, showing the search card when no house is bound yet. On the
 * search card, typing a street fills suggestions from the server, Enter or "Найти" lists streets
 * or houses in searchTable, and a double-click on a house binds it through setSelectedHouse.
 * updateData saves either the address, after a duplicate check, or a new house, depending on
 * editMode. The shared okButton must be supplied through setOkButton before any data is shown.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.directory.HouseEditor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AddressEditor extends ParameterEditor {
	/**
	 * Card names; the three panels are registered under them at the end of jbInit, and every
	 * mainLayout.show call switches between them.
	 */
	private static String PANEL_ADDRESS = "address";
	private static String PANEL_EDITOR = "editor";
	private static String PANEL_HOUSE = "house";
	/**
	 * editMode values: MODE_ADDRESS makes updateData save the address parameter, MODE_HOUSE makes
	 * it create a new house first.
	 */
	protected static int MODE_ADDRESS = 0;
	private static int MODE_HOUSE = 1;
	/**
	 * Id of the bound house; the server returns -1 when none is bound, and only a positive value
	 * lets the address card open with OK enabled.
	 */
	protected int hid;
	protected int editMode = MODE_ADDRESS;
	/**
	 * Area and quarter titles copied from the house editor in editAddress and sent with the
	 * address; an empty string means nothing was chosen.
	 */
	protected String areaValue = null;
	protected String quarterValue = null;
	private BGButton houseButton = new BGButton();
	private BGButton clearHouseButton = new BGButton("Очистить поле");
	/**
	 * Set after a successful deleteAddress so the next setDocument clears the form and the next
	 * updateAddress skips saving; showPanelHouse and updateAddress reset it.
	 */
	protected boolean addressCleared = false;
	protected BGTextField flat = new BGTextField();
	protected BGTextField room = new BGTextField();
	protected IntTextField pod = new IntTextField();
	protected IntTextField floor = new IntTextField();
	protected BGTextField index = new BGTextField();
	private BGTextField area = new BGTextField();
	private BGTextField quarter = new BGTextField();
	protected BGTextArea comment = new BGTextArea();
	/**
	 * Switches between the address, house-search and house-editor panels; the first panel added
	 * (address) is shown until a show call picks another.
	 */
	private CardLayout mainLayout = new CardLayout();
	private HouseEditor houseEditor;
	
	/**
	 * Reference to this editor for the anonymous listeners, where a plain this would mean the
	 * listener object.
	 */
	private AddressEditor addressEditor = null;
	
	private BGButton backToAddressPanelButton = new BGButton("Вернуться к параметрам адреса");
	private BGButton backToSelectHousePanelButton = new BGButton("Вернуться для выбора дома");
	private BGComboBox street = new BGComboBox();
	private BGTextField house = new BGTextField();
	private BGTable searchTable = new BGTable();
	private BGButton newHouseButton;
	private JButton okButton;
	/**
	 * House number with fraction and the city and street titles of the chosen house, sent as text
	 * with the address in setAddressDataToRequest.
	 */
	protected String houseAndFrac;
	protected String cityTitle;
	protected String streetTitle;
	/**
	 * Server permission flag read in setDocument; it enables "Добавить новый дом...".
	 */
	protected boolean canCreateHouse = false;
	private BGTable additionalInfoTable;
	
	/**
	 * Builds the whole UI at once; any exception from jbInit is only printed, so a failure leaves
	 * a partly built panel rather than failing construction.
	 */
	public AddressEditor() {
		addressEditor = this;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards the same frame, module and mid to the nested house editor, which is created in the
	 * constructor and so always exists here.
	 */
	@Override
	public void init(JFrame frame, String module, int mid) {
		super.init(frame, module, mid);
		houseEditor.init(frame, module, mid);
	}
	
	/**
	 * Lays out the three cards and wires their listeners. The flat field, its panels and the
	 * comment tabs form the address card; the street combo, house field and searchTable form the
	 * search card; the HouseEditor forms the editor card. Listeners only switch cards and toggle
	 * okButton, so okButton must be set before any of them fire.
	 */
	private void jbInit() throws Exception {
		houseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opening the search card enables the way back and disables OK until a house is
				// picked, so the dialog cannot be confirmed mid-search.
				showPanelHouse();
                backToAddressPanelButton.setEnabled(true);
                okButton.setEnabled(false);
			}
		});
		
		clearHouseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes the parameter on the server and reloads; see deleteAddress.
				deleteAddress();
			}
		});
		
		comment.setMinimumSize(new Dimension(70, 36));
		comment.setText("");
		comment.setLineWrap(true);
		comment.setRows(2);
		comment.setWrapStyleWord(true);
		room.setHorizontalAlignment(SwingConstants.CENTER);
		
		floor.setColumns(5);
		pod.setColumns(5);
		flat.setColumns(10);
		flat.setMinimumSize(new Dimension(80, 10));

		flat.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				onFlatChanged();
			}
		});
				
		flat.setHorizontalAlignment(SwingConstants.CENTER);
		// Enter on the flat field runs onFlatChanged, as losing focus does.
		flat.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch(e.getKeyCode()) {
				case KeyEvent.VK_ENTER: {
					onFlatChanged();
				}
				case KeyEvent.VK_ESCAPE: {
				}
				default: {
				}
				}
			}
		});
		
		// адрес
		JPanel housePanel = new JPanel(new GridBagLayout());
		
		housePanel.add(new JLabel("Дом: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		housePanel.add(houseButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		housePanel.add(clearHouseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		// информация о квартире
		JPanel houseInfoPanel = new JPanel(new GridBagLayout());
		houseInfoPanel.setBorder(new BGTitleBorder(" Квартира "));
		
		houseInfoPanel.add(new JLabel("Номер: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(flat, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(new JLabel("Комната: "), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(room, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(new JLabel("Подъезд: "), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(pod, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(new JLabel("Этаж: "), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		houseInfoPanel.add(floor, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		houseInfoPanel.add(Box.createGlue(), new GridBagConstraints(0, 4, 2, 1, 1.0
				,1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


		// дополнительная информация об адресе
		JPanel commentPanel = new JPanel(new GridBagLayout());			
		commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				
		additionalInfoTable = new BGTable();
		// Column widths are passed as three numbers each; the value column uses -1s and, with
		// AUTO_RESIZE_NEXT_COLUMN, takes the space left by the name column.
		additionalInfoTable.addColumn("paramName", "Параметр", new int[]{100, 150, 200}, false);
		additionalInfoTable.setAutoResizeMode(BGTable.AUTO_RESIZE_NEXT_COLUMN);
		additionalInfoTable.addColumn("paramValue", "Значение", new int[]{-1, -1, -1}, false);

		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(new JScrollPane(additionalInfoTable), BorderLayout.CENTER);
		
		BGTabbedPane additionalHouseInfoPanel = new BGTabbedPane();
		additionalHouseInfoPanel.add(commentPanel, "Комментарий");
		additionalHouseInfoPanel.add(infoPanel, "Дополнительная информация");
		
		final JPanel addressPanel = new JPanel(new GridBagLayout());
		// The address card is a focus cycle root, so Tab stays inside it and follows the order
		// from getFocus: house button, flat, room, entrance, floor, comment, then back to the
		// house button.
		addressPanel.setFocusTraversalPolicy(getFocus());
		addressPanel.setFocusCycleRoot(true);

		// The house row spans both columns; below it the flat panel grows vertically only and the
		// tabs take the extra width.
		addressPanel.add(housePanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		addressPanel.add(houseInfoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
    			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		addressPanel.add(additionalHouseInfoPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
    			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		// выбор дома
		final JTextComponent editor = (JTextComponent)street.getEditor().getEditorComponent();
		editor.addKeyListener(new KeyAdapter() {
			// Text seen at the previous key release; the suggestion list is reloaded only when the
			// text actually changed, so arrows, shifts and other non-editing keys cause no
			// request.
			private String previousEnteredText = "";

			public void keyReleased(KeyEvent e) {
            	// Enter runs the same search as the "Найти" button; Escape clears the typed text
            	// and hides the popup.
            	if (e.getKeyChar() == KeyEvent.VK_ENTER) {
            		streetEntered();
            		return;
            	}
            	
            	if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
            		editor.setText("");
            		street.hidePopup();
            		return;
            	}
            	
    			// Up and Down move through the open popup and must not trigger a reload, which
    			// would rebuild the item list under the selection.
    			if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
					return;
								
    			// The caret is saved because refilling the combo items can move it, and it is
    			// restored after the popup is reshown so typing continues in place.
    			int caretPosition = editor.getCaretPosition();
   
    			String enteredText = editor.getText();

    			if (!enteredText.equals(previousEnteredText))
                {
                    // Three or more characters query the server (for example "Len"); two or fewer
                    // only reset the combo to a single placeholder item holding the typed text,
                    // with id 0, and hide the popup.
                    if (enteredText.length() > 2) {
                       	fillStreetList(enteredText);
                        street.hidePopup();
                        street.showPopup();
         	    		editor.setCaretPosition(caretPosition);
                    }
                    
					if (enteredText.length() <= 2) {
						initStreetPopup(enteredText);
						street.hidePopup();
					}
                }

    			previousEnteredText = enteredText;
			}		
		});
		
		// Enter in the house field lists the houses of the selected street, filtered by the typed
		// number; nothing happens while the combo holds only the id-0 placeholder.
		house.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					int selectedStreetId = Integer.valueOf(street.getSelectedId());
					if (selectedStreetId > 0) {
						fillListByHouses(selectedStreetId, house.getText());
					}
				}
			}
		});

		// A double-click reads the id from the first column of the selected row. With the
		// three-column street layout it lists that street's houses; with the two-column house
		// layout it binds the house and returns to the address card.
		searchTable.addMouseListener(new MouseAdapter() {		
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
		            BGTable table = (BGTable)e.getSource();
		            int row = table.getSelectedRow();     
		            int rowId = Integer.valueOf(table.getValueAt(row, 0).toString());
		            if (rowId > 0) {
		            	if (tableInStreetsMode(table)) fillListByHouses(rowId, house.getText());
		            	else
		            		setSelectedHouse(rowId);
		            }
		        }
			}
		});
		
		JButton searchButton = new JButton("Найти"); 
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				streetEntered();
			}
		});

		// Returns without choosing a house; OK is re-enabled because the previous house is still
		// bound.
		backToAddressPanelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainLayout.show(addressEditor, PANEL_ADDRESS);
                okButton.setEnabled(true);
			}
		});

		newHouseButton = new BGButton("Добавить новый дом...");
		// Switches to the house editor and to MODE_HOUSE, so OK now makes updateData create a
		// house.
		newHouseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainLayout.show(addressEditor, PANEL_EDITOR);
				editMode = MODE_HOUSE;
				okButton.setEnabled(true);
			}
		});
		
		JPanel filterPanel = new JPanel(new GridBagLayout());		
		filterPanel.setBorder(new BGTitleBorder(" Фильтр "));
		
		filterPanel.add(new JLabel("Улица:"), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		filterPanel.add(street, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		filterPanel.add(new JLabel("Дом [дробь]:"), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		filterPanel.add(house, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		
		filterPanel.add(searchButton, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
				
		filterPanel.add(backToAddressPanelButton, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(18, 5, 5, 0), 0, 0));
		
		filterPanel.add(newHouseButton, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(18, 5, 5, 5), 0, 0));
				
		filterPanel.add(Box.createGlue(), new GridBagConstraints(0, 7, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				
		// Must be editable for the editor-component key listener above to receive typing.
		street.setEditable(true);
				
		JPanel selectHousePanel = new JPanel(new GridBagLayout());
		
		selectHousePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 2
    			,0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
    			, new Insets(0, 0, 0, 0), 0, 0));
		
		selectHousePanel.add(new JLabel("Найденные записи:"), new GridBagConstraints(1, 0, 1, 1
				,1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 10, 0, 0), 0, 0));
		
		selectHousePanel.add(new JScrollPane(searchTable), new GridBagConstraints(1, 1, 1, 1
				,1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 5, 5, 5), 0, 0));
		
		// редактор
		backToSelectHousePanelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainLayout.show(addressEditor, PANEL_HOUSE);
				editMode = MODE_ADDRESS;
                okButton.setEnabled(false);
			}
		});		
		
		houseEditor = new HouseEditor();

		JPanel houseEditorPanel = new JPanel(new GridBagLayout());

		houseEditorPanel.add(backToSelectHousePanelButton, new GridBagConstraints(0, 1, 1, 1
				, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
				,new Insets(0, 5, 5, 0), 0, 0));
		
		houseEditorPanel.add(houseEditor,new GridBagConstraints(0, 2, 1, 1
				,1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
				,new Insets(0, 5, 5, 0), 0, 0));
		
		// The add order fixes which card CardLayout shows first: the address card.
		setLayout(mainLayout);
		add(addressPanel, PANEL_ADDRESS);
		add(houseEditorPanel, PANEL_EDITOR);
		add(selectHousePanel, PANEL_HOUSE);
	}

	/**
	 * Loads the parameter for contract cid and parameter id, resets to address mode and empties
	 * the search card. After deleteAddress, addressCleared is true here, so setDocument clears the
	 * form instead of filling it.
	 */
	public void setData() {
		Request request = new Request();
		request.setModule("contract");
		request.setAction("AddressInfo");
		request.setContractID(cid);
		request.setAttribute("pid", id);
		editMode = MODE_ADDRESS;
		setDocument(getDocument(request));
		clearHouseSearchPanel();
	}
	
	/**
	 * Does nothing unless checkStatus accepts the reply. Otherwise it either clears the form
	 * (after a delete) or fills the house label, flat fields, comment and additional-info table
	 * from data/address and data/extraParams. It then picks the card by hid: a bound house shows
	 * the address card with OK on; none (hid -1 by default) opens the search card with OK and the
	 * back button off. In both cases the house editor gets the same document.
	 */
	public void setDocument(Document doc) {
		if(ClientUtils.checkStatus(this, doc)) {

			if(addressCleared) {
				clearHouseInfo();
				mainLayout.show(this, PANEL_ADDRESS);
			} else {
				houseButton.requestFocusInWindow();
				Element address = XMLUtils.selectElement(doc, "data/address");
				// Label format "city, street, house" with the fraction appended directly, e.g.
				// city "A", street "B", house "12", frac "/1" give "A, B, 12/1".
				houseButton.setText(XMLUtils.getAttribute(address, "city", "") + ", " + XMLUtils.getAttribute(address, "street", "") + ", "
						+  XMLUtils.getAttribute(address, "house", "") + XMLUtils.getAttribute(address, "frac", ""));
				flat.setText(XMLUtils.getAttribute(address, "flat", ""));
				pod.setText(XMLUtils.getAttribute(address, "pod", ""));
				floor.setText(XMLUtils.getAttribute(address, "floor", ""));
				room.setText(XMLUtils.getAttribute(address, "room", ""));
				comment.setText(XMLUtils.getAttribute(address, "comment", ""));
				// Keys become row labels in the info table; extra parameters added below can
				// overwrite them when a title repeats.
				Map<String, String> additionalHouseInfo = new HashMap<String, String>();
				additionalHouseInfo.put("индекс", XMLUtils.getAttribute(address, "index", ""));
				additionalHouseInfo.put("район", XMLUtils.getAttribute(address, "area", ""));
				additionalHouseInfo.put("квартал", XMLUtils.getAttribute(address, "quarter", ""));
				
				addExtraParamsToMap(XMLUtils.selectElement(doc, "data/extraParams"), additionalHouseInfo);
				
				setAdditionalInfo(additionalHouseInfo);
                // A missing or unparsable create flag yields null and is treated as false.
                Boolean b = Utils.parseBoolean(XMLUtils.selectText(doc, "data/address/create/@value"));
                canCreateHouse = b == null ? false : b;
                newHouseButton.setEnabled(canCreateHouse);
                hid = Integer.parseInt(XMLUtils.getAttribute(address, "hid", "-1"));
                if(hid > 0) {
					mainLayout.show(this, PANEL_ADDRESS);
					okButton.setEnabled(true);
				} else {
					mainLayout.show(this, PANEL_HOUSE);
					backToAddressPanelButton.setEnabled(false);
					okButton.setEnabled(false);
				}
			}
			houseEditor.setAddressMap(doc);
		}
	}
	
	/**
	 * In address mode returns the outcome of updateAddress. In house mode it creates the house
	 * and, on success, copies it into the address card, but returns false either way, so the
	 * address itself is saved only on a later OK.
	 */
	public boolean updateData() {
		
		if(editMode == MODE_ADDRESS) {
			return updateAddress();
		} else {
			if(updateHouse()) {
				editAddress();
			}
		}
		return false;
	}
	
	/**
	 * Prefills the house editor from the current label and index and resets amount, comment and
	 * date before showing it in house mode.
	 */
	public void editHouse() {
		mainLayout.show(this, PANEL_EDITOR);
		editMode = MODE_HOUSE;
		houseEditor.house.setText(houseButton.getText());
		houseEditor.box_index.setText(index.getText());
		houseEditor.amount.setText("0");
		houseEditor.comment.setText("");
		houseEditor.datePanel.setDateString("");
	}
	
	/**
	 * Copies the house just created from the house editor back to the address card. A combo index
	 * of 0 counts as "not chosen", giving an empty value and a "Не указано" label for area and
	 * quarter and an empty city title. Flat, room, entrance and floor are cleared because they
	 * belonged to the previous house.
	 */
	public void editAddress() {
		mainLayout.show(this, PANEL_ADDRESS);
		editMode = MODE_ADDRESS;
		index.setText(houseEditor.box_index.getText());
		houseButton.setText(houseEditor.house.getText());
		houseButton.setText(houseEditor.city.getSelectedItem() + ", " +  
				houseEditor.street.getSelectedItem() + ", " + houseEditor.house.getText());
		areaValue = ""; 
		if(houseEditor.area.getSelectedIndex() > 0) {
			areaValue = houseEditor.area.getSelectedItem().toString();
			area.setText(areaValue);
		} else 
			area.setText("Не указано");
		quarterValue = "";
		if(houseEditor.quarter.getSelectedIndex() > 0) {
			quarterValue = houseEditor.quarter.getSelectedItem().toString();
			quarter.setText(quarterValue);
		} else 
			quarter.setText("Не указано");
		cityTitle = "";
		if (houseEditor.city.getSelectedIndex() > 0) {
			cityTitle = houseEditor.city.getSelectedItem().toString();
		}
		streetTitle = houseEditor.street.getSelectedItem().toString();
		flat.setText("");
		room.setText("");
		pod.setText("");
		floor.setText("");
	}
	
	/**
	 * Creates a house (id "new") from the house editor's combos and fields once checkAddress
	 * passes. The ComboBoxItem casts require each combo to hold ComboBoxItem objects. On an
	 * accepted reply hid takes the new house id from data/address, or -1 if it is missing.
	 */
	private boolean updateHouse(){
		if(!houseEditor.checkAddress()) return false;
		Request request = new Request();
		request.setModule("admin");
		request.setAction("UpdateAddressHouse");
		request.setAttribute("id", "new");
		request.setAttribute("cityid", ((ComboBoxItem)houseEditor.city.getSelectedItem()).getObject());
		request.setAttribute("areaid", ((ComboBoxItem)houseEditor.area.getSelectedItem()).getObject());
		request.setAttribute("quarterid", ((ComboBoxItem)houseEditor.quarter.getSelectedItem()).getObject());
		request.setAttribute("streetid", ((ComboBoxItem)houseEditor.street.getSelectedItem()).getObject());
		request.setAttribute("houseAndFrac", houseEditor.house.getText().toString());
		request.setAttribute("box_index", houseEditor.box_index.getText().toString());
		request.setAttribute("amount", houseEditor.amount.getText().trim());
		request.setAttribute("dt", houseEditor.datePanel.getDateString());
		request.setAttribute("comment", houseEditor.comment.getText().trim());
		
		Document doc = getDocument(request);
		if(ClientUtils.checkStatus(doc)) {
			Element address = XMLUtils.selectElement(doc, "data/address");
			hid = Integer.parseInt(XMLUtils.getAttribute(address, "hid", "-1"));
			return true;
		}
		return false;
	}
	
	/**
	 * Validates before any request: flat at most 10 characters and room at most 5 after trimming.
	 * A non-empty entrance or floor is rejected when Utils.parseInt returns its -1 default, for
	 * example text too long for an int such as "99999999999". Each failure shows one message and
	 * stops at the first bad field.
	 */
	private boolean checkAddresParameter() {
		if(flat.getText().trim().length()>10) {
			JOptionPane.showMessageDialog(this, "Номер квартиры может содержать только 10 символов");
			return false;
		}
		if(room.getText().trim().length()>5) {
			JOptionPane.showMessageDialog(this, "Номер комнаты может содержать только 5 символов");
			return false;
		}
		String pd = pod.getText().trim();
		if(!pd.isEmpty() && Utils.parseInt(pd, -1) == -1) {
			JOptionPane.showMessageDialog(this, "\"Подъезд\" слишком большое число");
			return false;
		}
		String fl = floor.getText().trim();
		if(!fl.isEmpty() && Utils.parseInt(fl, -1) == -1 ) {
			JOptionPane.showMessageDialog(this, "\"Этаж\" слишком большое число");
			return false;
		}
		return true;
	}

	/**
	 * Validation failure returns false at once. With a house bound it first asks the server
	 * (CheckAddressInfo) whether the same house, flat, room, entrance and floor exist in other
	 * contracts. Any status but "ok" shows the count and contract list and saves only if the user
	 * answers Yes. After a delete the flag is reset and true is returned without a request.
	 */
	private boolean updateAddress() {
		boolean result = checkAddresParameter();
        if (!result) {
            return result;
        }
		if (!addressCleared) {
			Request request = new Request();
			request.setModule("contract");
			request.setAttribute("pid", id);
			request.setContractID(cid);
			request.setAttribute("hid", hid);
			request.setAttribute("flat", flat.getText().trim());
			request.setAttribute("room", room.getText().trim());
			request.setAttribute("pod", pod.getText().trim());
			request.setAttribute("floor", floor.getText().trim());
			request.setAction("CheckAddressInfo");

			Document doc = getDocument(request);
			String status = doc.getDocumentElement().getAttribute("status");

			if (!status.equals("ok")) {
				StringBuilder message = new StringBuilder();

				message.append("Аналогичный адрес есть в ");
				message.append(doc.getDocumentElement().getAttribute("count"));
				message.append(" договорах");
				String contracts = doc.getDocumentElement().getAttribute(
						"contract");
				// The contract list is added only when the attribute is non-empty; an absent
				// attribute gives "" from getAttribute.
				if (contracts != null && contracts.length() > 0) {
					message.append("\n( ");
					message.append(contracts);
					message.append(" )");
				}

				message.append("\nПродолжить?");
				result = JOptionPane.showConfirmDialog(parentFrame, message.toString(), "Дублируется адрес",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}
			if (result) {
				result = updateAddressParameter();
			}
		} else {
			addressCleared = false;
		}
		
		return result;
	}
	
	/**
	 * Saves the address with UpdateAddressInfo and publishes an UpdateContractTreeEvent for mid
	 * and cid whether or not the server accepted it; the return value reports acceptance.
	 */
	protected boolean updateAddressParameter() {
		Request request = new Request();
		request.setModule("contract");
		request.setAttribute("pid", id);
		request.setContractID(cid);
		request.setAction("UpdateAddressInfo");
		setAddressDataToRequest(request);
		boolean result = ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request));
		EventBus.publish(new UpdateContractTreeEvent(mid, cid));
		return result;
	}
	
	/**
	 * Fills the attributes that UpdateAddressInfo needs; subclasses can override it. City, street,
	 * area, quarter and house titles come from fields set by setSelectedHouse or editAddress, and
	 * may still be null when neither has run.
	 */
	protected void setAddressDataToRequest(Request request) {
		request.setAttribute("hid", hid);
		request.setAttribute("flat", flat.getText().trim());
		request.setAttribute("room", room.getText().trim());
		request.setAttribute("pod", pod.getText().trim());
		request.setAttribute("floor", floor.getText().trim());
		request.setAttribute("cityStr", cityTitle);
		request.setAttribute("quarter", quarterValue);
		request.setAttribute("streetStr", streetTitle);
		request.setAttribute("area", areaValue);
		request.setAttribute("houseAndFrac", houseAndFrac);
		request.setAttribute("index", index.getText().trim());
		request.setAttribute("comment", comment.getText().trim());
	}
	
	/**
	 * On success marks the address as cleared and reloads, which shows an empty address card; the
	 * cleared state lasts until the next save or house search.
	 */
	protected void deleteAddress() {
		Request request = new Request();
		request.setModule("admin");
		request.setAction("DeleteAddressParameter");
		request.setContractID(cid);
		request.setAttribute("pid", id);
		
		if(ClientUtils.checkStatus(this, getDocument(request))) {
			addressCleared = true;
			setData();
		}
	}
	
	/**
	 * Leaves one placeholder item with id 0 holding the typed text, so streetEntered sees no real
	 * street and falls back to a text search.
	 */
	private void initStreetPopup(String streetTitle) {
		street.removeAllItems();
		street.addItem(new ComboBoxItem(0, streetTitle));
	}
	
	/**
	 * Asks for the first 25 matching streets. Text of the form "name (city" is split at the first
	 * '(': "Lenina (Mos" sends stname "Lenina" and city_title "Mos". A '(' as the last character
	 * sends only the name. Each row gives id f0, and items read "f1 (f2)", the same form the split
	 * parses, so a picked suggestion searches back to its street. The placeholder is kept as the
	 * first item.
	 */
	private void fillStreetList(String streetTitle) {
		Request request = new Request();
		request.setModule("admin");
		request.setAction("GetAddressStreet");
		request.setPageIndex(1);
		request.setPageSize(25);
		int pos = streetTitle.indexOf('(');
		if (pos < 0) {
			request.setAttribute("stname", streetTitle.trim());
		} else {
			request.setAttribute("stname", streetTitle.substring(0, pos).trim());
			if (pos < streetTitle.length() - 1)
				request.setAttribute("city_title", streetTitle.substring(pos + 1).trim());
		}
		Document doc = getDocument(request);
		Iterable<Element> streets = XMLUtils.selectElements(doc, "data/table/data/row");
		
		initStreetPopup(streetTitle);

		for(Element s : streets) {
			Integer streetId = Integer.valueOf(XMLUtils.getAttribute(s, "f0"));
			String streetName = XMLUtils.getAttribute(s, "f1") + " (" + XMLUtils.getAttribute(s, "f2") + ')';
			street.addItem(new ComboBoxItem(streetId, streetName));
		}
	}
	
	/**
	 * Switches searchTable to the three-column street layout that tableInStreetsMode detects. A
	 * blank substring only empties the rows and keeps the old columns.
	 */
	private void fillListByStreets(String streetSubstring) {
		searchTable.removeRows();
		if (Utils.notBlankString(streetSubstring)) {
			searchTable.removeColumns();
			searchTable.addColumn("streetId", "ID", new int[]{50, 70, 80}, false);
			searchTable.setAutoResizeMode(BGTable.AUTO_RESIZE_NEXT_COLUMN);
			searchTable.addColumn("streetTitle", "Улица", new int[]{-1, -1, -1}, false);
			searchTable.addColumn("cityTitle", "Город", new int[]{150, 200, 250}, false);
			
			Request request = new Request();
			request.setModule("admin");
			request.setAction("GetStreetsBySubstring");
			request.setAttribute("streetSubstring", streetSubstring);
			Document doc = getDocument(request);
			for (Element streetEl : XMLUtils.selectElements(doc, "data/streetList/street")) {
				Vector<String> row = new Vector<String>();
				row.add(streetEl.getAttribute("streetId"));
				row.add(streetEl.getAttribute("streetTitle"));
				row.add(streetEl.getAttribute("cityTitle"));
				
				searchTable.addRow(row);
			}
		}
	}
	
	/**
	 * Lists the houses of one street in the two-column layout; streetId 0 or below only empties
	 * the rows. Matching on the house number is done here, on the client, as a substring test.
	 */
	private void fillListByHouses(int streetId, String houseNum) {
		searchTable.removeRows();
		if (streetId > 0) {
			Request request = new Request();
			request.setModule("admin");
			request.setAction("FilterHouse");
			request.setAttribute("street", streetId);
			request.setAttribute("house_frac", houseNum);
			Document doc = getDocument(request);
			Iterable<Element> houses = XMLUtils.selectElements(doc, "data/list/item");		
			
			searchTable.removeColumns();
			searchTable.addColumn("houseId", "ID", new int[]{50, 70, 80}, false);
			searchTable.addColumn("house", "Дом", new int[]{-1, -1, -1}, false);
			searchTable.setAutoResizeMode(BGTable.AUTO_RESIZE_LAST_COLUMN);
			
			String address;
			int pos;
			
			for(Element houseItem : houses) {
				String addressHouse = houseItem.getAttribute("house");
				// When an item has no house attribute, the number is taken from the title after
				// its first comma: title "Town, 12a" gives " 12a", which the filter "12" matches.
				// An empty filter keeps every house.
				if(addressHouse.isEmpty()) {
					address = houseItem.getAttribute("title");
					pos = address.indexOf(",");
					if(pos > -1 && pos < address.length()) addressHouse = address.substring(pos+1);
				}
                if (houseNum.equals("") || (addressHouse.indexOf(houseNum) > -1)) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("house", houseItem.getAttribute("title"));
					row.put("houseId", houseItem.getAttribute("id"));
					searchTable.addRow(row);
           		}
			}
		}
	}
	
	/**
	 * A real street selected (id above 0) lists its houses; otherwise the typed text is searched
	 * as a street substring.
	 */
	private void streetEntered() {
		int selectedStreetId = Integer.valueOf(street.getSelectedId());
		if (selectedStreetId > 0) {
			fillListByHouses(selectedStreetId, house.getText());
		} else {
			String streetText = street.getSelectedItem().toString();
			fillListByStreets(streetText);
		}
	}
	
	/**
	 * Tells the two table layouts apart only by column count: 3 for streets, 2 for houses.
	 */
	private boolean tableInStreetsMode(BGTable table) {
		if (table.getColumnCount() == 3) return true;
		else return false;
	}
	
	/**
	 * Rebuilds the info table from the map; with a HashMap the row order follows hash order, not
	 * insertion order.
	 */
	private void setAdditionalInfo(Map<String, String> info) {
		additionalInfoTable.removeRows();
		
		for (String paramName : info.keySet()) {
			addAdditionalParameter(paramName, info.get(paramName));
		}
	}
	
	private void addAdditionalParameter(String name, String value) {
		Vector<String> paramRow = new Vector<String>();
		paramRow.add(name);
		paramRow.add(value);
		
		additionalInfoTable.addRow(paramRow);
	}
	
	/**
	 * Starts a fresh search: clears the cleared flag, the street items, the house filter and the
	 * results.
	 */
	private void showPanelHouse() {
		addressCleared = false;
		mainLayout.show(addressEditor, PANEL_HOUSE);
		street.removeAllItems();
		house.setText("");
		searchTable.removeRows();
	}
	
	/**
	 * Binds the house picked in searchTable. GetHouseInfo returns one row whose attributes give
	 * index f1, city f2, area f3, quarter f4, street f5 and house with fraction f6. It clears the
	 * flat fields and comment, refreshes the info table and builds the label "city, street,
	 * house". It then shows the address card with OK enabled.
	 */
	private void setSelectedHouse(int houseId) {
		clearHouseInfo();
		hid = houseId;
		Request request = new Request();
		request.setModule("admin");
		request.setAction("GetHouseInfo");
		request.setPageIndex(1);
		request.setPageSize(25);
		request.setAttribute("houseid", houseId);
		Document doc = getDocument(request);
		Element houseInfo = XMLUtils.selectElement(doc, "data/table/data/row");
		
		Map<String, String> additionalInfo = new HashMap<String, String>();
		additionalInfo.put("Индекс", houseInfo.getAttribute("f1"));
		additionalInfo.put("Район", houseInfo.getAttribute("f3"));
		additionalInfo.put("Квартал", houseInfo.getAttribute("f4"));

		addExtraParamsToMap(XMLUtils.selectElement(doc, "data/extraParams"), additionalInfo);
		
		setAdditionalInfo(additionalInfo);
		
		house.setText(houseInfo.getAttribute("f6"));
		area.setText(areaValue);
		quarter.setText(quarterValue);
		cityTitle = houseInfo.getAttribute("f2");
		streetTitle = houseInfo.getAttribute("f5");
		houseAndFrac = houseInfo.getAttribute("f6");
		houseButton.setText(cityTitle + ", " + streetTitle + ", " + houseAndFrac);
		mainLayout.show(addressEditor, PANEL_ADDRESS);
		okButton.setEnabled(true);
	}
	
	/**
	 * Copies each child element's param_title and param_value into the map; a null element adds
	 * nothing and a repeated title keeps the last value.
	 */
	private void addExtraParamsToMap(Element extraParams, Map<String, String> map) {
		if (extraParams != null) {
			for (Element item : XMLUtils.elements(extraParams.getChildNodes())) {
				String key = item.getAttribute("param_title");
				String value = item.getAttribute("param_value");
				
				map.put(key, value);
			}
		}
	}
	
	/**
	 * Empties the house label, flat fields, comment and info table and puts focus on the house
	 * button; hid is left as it is.
	 */
	private void clearHouseInfo() {
		additionalInfoTable.removeRows();
		
		houseButton.requestFocusInWindow();
		houseButton.setText("");
		flat.setText("");
		pod.setText("");
		floor.setText("");
		room.setText("");
		comment.setText("");
	}
	
	private void onFlatChanged() {
	}

	/**
	 * Must be called before setDocument or any button action, because those call
	 * okButton.setEnabled without a null check.
	 */
	public void setOkButton(JButton button) {
		okButton = button;
	}
	
	/**
	 * Resets the street editor text, house filter and results; the street combo items are left in
	 * place.
	 */
	protected void clearHouseSearchPanel() {
		searchTable.removeRows();
		((JTextComponent)street.getEditor().getEditorComponent()).setText("");
		house.setText("");
	}
	
	/**
	 * Focus order for the address card, used by the policy set on addressPanel in jbInit.
	 */
	private FocusTraversalPolicy getFocus() {
		Vector<Component> focusOrder = new Vector<Component>();
		
		focusOrder.add(houseButton);
		focusOrder.add(flat);
		focusOrder.add(room);
		focusOrder.add(pod);
		focusOrder.add(floor);
		focusOrder.add(comment);
		
		return new AddressEditorFocusTraversalPolicy(focusOrder);
	}

	/**
	 * Cyclic focus order over a fixed component list copied in the constructor. A component not in
	 * the list gives indexOf -1, so "after" goes to the first entry (-1 + 1 = 0) and "before" goes
	 * to the last (-1 - 1 = -2, wrapped). With six entries, after the comment (index 5) comes (5 +
	 * 1) % 6 = 0, the house button.
	 */
	class AddressEditorFocusTraversalPolicy extends FocusTraversalPolicy {
		Vector<Component> order = null;

		public AddressEditorFocusTraversalPolicy(Vector<Component> order) {
			this.order = new Vector<Component>(order.size());
			this.order.addAll(order);
		}

		public Component getComponentAfter(Container focusCycleRoot,
				Component aComponent) {
			int idx = (order.indexOf(aComponent) + 1) % order.size();
			return order.get(idx);
		}

		public Component getComponentBefore(Container focusCycleRoot,
				Component aComponent) {
			int idx = order.indexOf(aComponent) - 1;
			if (idx < 0) {
				idx = order.size() - 1;
			}
			return order.get(idx);
		}

		public Component getDefaultComponent(Container focusCycleRoot) {
			return order.get(0);
		}

		public Component getLastComponent(Container focusCycleRoot) {
			return order.lastElement();
		}

		public Component getFirstComponent(Container focusCycleRoot) {
			return order.get(0);
		}
	}
}
