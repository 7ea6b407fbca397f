/*
 * Lets a user pick an address for a parameter value. City and street come from combo boxes filled
 * from the server reply, the house and the remaining parts are typed, and a second CardLayout card
 * holds a HouseEditor for adding a house the directory lacks. setData loads the value and the
 * lists. The city, street and house listeners call getArea, which looks the house up and sets hid,
 * area, quarter and index. updateData then saves, either the address or a new house, depending on
 * editMode. The fields hid, canCreate, editMode and streets carry state between these calls, and
 * setDocument must fill streets before any city selection.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.directory.AddressList;
import seltevo.billing.module.contract.directory.HouseEditor;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор для выбора значения параметра типа "адрес"
 */
public class AddressEditor extends ParameterEditor
{
	private BGComboBox city = new BGComboBox(); 	         // Список городов
	private BGComboBox street = new BGComboBox();               // Список улиц
	private IntTextField house = new IntTextField();           // Поле "Дом"
	private BGTextField flat = new BGTextField();               // Поле "Кв."
	private BGTextField room = new BGTextField();               // Поле "Комната"
	private IntTextField pod = new IntTextField();                 // Поле "Подъезд"
	private BGTextField frac = new BGTextField();               // Поле "Дробь"
	private IntTextField floor = new IntTextField();                // Поле "Этаж"
	private JPanel indexPanel = new JPanel();
	private BGTextField index = new BGTextField();
	private BGTextField area = new BGTextField();
	private BGTextField quarter = new BGTextField();
	private JTextArea comment = new JTextArea();
	/**
	 * Switches between the address card and the house-editor card; editMode records which card is
	 * showing, so updateData knows what to save.
	 */
	private CardLayout mainLayout = new CardLayout();
	private HouseEditor houseEditor = new HouseEditor();
	/**
	 * Taken from the canCreate attribute of the last successful GetArea reply, and false when that
	 * attribute is missing or unparseable; it is read only when the lookup leaves hid at -1.
	 */
	private boolean canCreate = false;
	private int editMode = MODE_ADDRESS;
	
	/**
	 * Card names used with mainLayout, followed by the two values editMode can hold.
	 */
	private static String PANEL_ADDRESS = "address";
	private static String PANEL_HOUSE = "house";
	private static int MODE_ADDRESS = 0;
	private static int MODE_HOUSE = 1;

	/**
	 * Directory id of the house matched by the last lookup: -1 means no match or no lookup yet,
	 * and 0 is set when city or street is missing; updateAddress saves only when a fresh lookup
	 * leaves it at a value other than -1.
	 */
	private int hid;
	/**
	 * Full street list from the last setDocument reply, null until then; cityStateChanged filters
	 * it by city to fill the street box, and setStreetComboBox searches it by id.
	 */
	private AddressList streets = null;

	/**
	 * Set from the pod_diapazon attribute of the last GetArea reply and cleared to an empty string
	 * when the city changes.
	 */
	String pod_diapazon = null;

	/**
	 * Конструктор по умолчанию
	 */
	public AddressEditor()
	{
		// Any exception while building the components is only printed, so the editor may come up
		// partly laid out.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hands the same frame, module and mid to the embedded HouseEditor, so the house card is
	 * initialised together with this one.
	 */
	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		houseEditor.init(frame, module, mid);
	}
	// Конструктор компонентов

	private void jbInit() throws Exception
	{
		// Builds the address card as a GridBagLayout grid of titled panels: city, area and quarter
		// on the left, street and index at top right, the house row and the comment below them,
		// and pod and floor at the bottom.
		JPanel addressPanel= new JPanel();

		JPanel fracPanel = new JPanel(new GridBagLayout());

		JPanel areaPanel = new JPanel(new GridBagLayout());

		JPanel cityPanel = new JPanel(new GridBagLayout());

		JPanel streetPanel = new JPanel(new GridBagLayout());

		JPanel housePanel = new JPanel(new GridBagLayout());

		JPanel flatPanel = new JPanel(new GridBagLayout());

		JPanel roomPanel = new JPanel(new GridBagLayout());

		JPanel quarterPanel = new JPanel(new GridBagLayout());

		JPanel podPanel = new JPanel(new GridBagLayout());

		JPanel floorPanel = new JPanel(new GridBagLayout());

		JPanel commentPanel = new JPanel(new GridBagLayout());

		// The component itself uses the card layout; addressPanel and houseEditor are added below
		// as its two cards.
		setLayout(mainLayout);
		addressPanel.setLayout(new GridBagLayout());
		JPanel podFloorPanel = new JPanel();
		JPanel houseRowPanel = new JPanel();

		// Устанавливаем границу компонента с заголовком ' Город '
		cityPanel.setBorder(new BGTitleBorder(" Город "));
		areaPanel.setBorder(new BGTitleBorder(" Район "));
		streetPanel.setBorder(new BGTitleBorder(" Улица "));
		housePanel.setBorder(new BGTitleBorder(" Дом "));
		fracPanel.setBorder(new BGTitleBorder(" Дробь "));
		flatPanel.setBorder(new BGTitleBorder(" Квартира "));
		quarterPanel.setBorder(new BGTitleBorder(" Квартал "));
		podPanel.setBorder(new BGTitleBorder(" Подъезд "));
		floorPanel.setBorder(new BGTitleBorder(" Этаж "));
		commentPanel.setBorder(new BGTitleBorder(" Комментарий "));
		roomPanel.setBorder(new BGTitleBorder(" Комната "));

		// Устанавливаем минимальный размер поля
		comment.setMinimumSize(new Dimension(70, 36));
		// Устанавливаем предпочтительный размер поля
		comment.setPreferredSize(new Dimension(1000, 36));
		comment.setText("");
		// разрешаем перенос строк
		comment.setLineWrap(true);
		// указываем количество строк
		comment.setRows(2);
		// переносить строки словами
		comment.setWrapStyleWord(true);
		// Every city selection change goes to cityStateChanged, which rebuilds the street list
		// before the house lookup runs.
		city.setActionCommand("comboBoxChanged");
		city.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				cityStateChanged(e);
			}
		});
		// House and frac share the same focus and Enter handlers, so changing either part of the
		// house number re-runs the lookup.
		house.setNextFocusableComponent(frac);
		house.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				house_focusLost(e);
			}
		});
		house.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				house_keyPressed(e);
			}
		});
		frac.setNextFocusableComponent(flat);
		frac.setColumns(5);
		frac.setHorizontalAlignment(JTextField.CENTER);
		frac.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				house_focusLost(e);
			}
		});
		frac.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				house_keyPressed(e);
			}
		});
		floor.setColumns(5);
		pod.setColumns(5);
		indexPanel.setLayout(new GridBagLayout());
		indexPanel.setBorder(new BGTitleBorder(" Индекс "));
		// The index is shown but cannot be typed; it is filled from the server reply or copied
		// back from the house editor.
		index.setEnabled(true);
		index.setEditable(false);
		index.setText("");
		index.setColumns(10);
		index.setHorizontalAlignment(JTextField.CENTER);
		podFloorPanel.setLayout(new GridBagLayout());
		houseRowPanel.setLayout(new GridBagLayout());
		// A street change runs the lookup straight away, without the list rebuild that a city
		// change does.
		street.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				StateChanged(e);
			}
		});
		// Area and quarter are read-only because they are filled by the house lookup, not by the
		// user.
		area.setEditable(false);
		quarter.setEditable(false);
		street.setNextFocusableComponent(house);

		addressPanel.add(cityPanel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


		// These card names must match the ones passed to mainLayout.show in setData, editHouse and
		// editAddress.
		add(addressPanel, PANEL_ADDRESS);
		add(houseEditor, PANEL_HOUSE);



		cityPanel.add(city, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		addressPanel.add(quarterPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		quarterPanel.add(quarter, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		addressPanel.add(areaPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		areaPanel.add(area, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		addressPanel.add(streetPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		streetPanel.add(street, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		addressPanel.add(indexPanel, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		indexPanel.add(index, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		addressPanel.add(houseRowPanel, new GridBagConstraints(3, 1, 2, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		houseRowPanel.add(housePanel, new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		housePanel.add(house, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		houseRowPanel.add(fracPanel, new GridBagConstraints(1, 0, 1, 1, 0.25, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		fracPanel.add(frac, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		houseRowPanel.add(flatPanel, new GridBagConstraints(3, 0, 1, 1, 0.25, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		flatPanel.add(flat, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


		houseRowPanel.add(roomPanel, new GridBagConstraints(4, 0, 1, 1, 0.25, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		roomPanel.add(room, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		addressPanel.add(commentPanel, new GridBagConstraints(3, 2, 2, 2, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


		commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		addressPanel.add(podFloorPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		podFloorPanel.add(podPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		podPanel.add(pod, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		podFloorPanel.add(floorPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));




		floorPanel.add(floor, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		flat.setHorizontalAlignment(JTextField.CENTER);
		room.setHorizontalAlignment(JTextField.CENTER);
	}

	/**
	 * In house mode, a successful house save only switches back to the address card, and the
	 * method still returns false; saving the address itself takes a second call in address mode.
	 */
	public boolean updateData()
	{
		if(editMode == MODE_ADDRESS)
		{
			return updateAddress();
		}
		else
		{
			if(updateHouse())
			{
				editAddress();
			}
			return false;
		}
	}

	private boolean updateHouse()
	{
	
		// Stops here, with no request sent, when the house editor's own check fails.
		if(!houseEditor.checkAddress())
		{
			return false;
		}
		Request request = new Request();
		request.setModule("admin");
		request.setAction("UpdateAddressHouse");
		// Sends the id as "new" together with the ids of the house editor's four combo selections,
		// each of which must be a ComboBoxItem; on success hid is taken from the reply's address
		// element, or -1 if it is absent.
		request.setAttribute("id", "new");
		request.setAttribute("cityid", ((ComboBoxItem) houseEditor.city.getSelectedItem()).getObject());
		request.setAttribute("areaid", ((ComboBoxItem) houseEditor.area.getSelectedItem()).getObject());
		request.setAttribute("quarterid", ((ComboBoxItem) houseEditor.quarter.getSelectedItem()).getObject());
		request.setAttribute("streetid", ((ComboBoxItem) houseEditor.street.getSelectedItem()).getObject());
		request.setAttribute("houseAndFrac", houseEditor.house.getText().toString());
		request.setAttribute("box_index", houseEditor.box_index.getText().toString());
		request.setAttribute("amount", houseEditor.amount.getText().trim());
		request.setAttribute("dt", houseEditor.datePanel.getDateString());
		request.setAttribute("comment", houseEditor.comment.getText().trim());
		Document doc = getDocument(request);
		if(ClientUtils.checkStatus(doc))
		{
			Element address = XMLUtils.selectElement(doc, "//address");
			hid = Integer.parseInt(XMLUtils.getAttribute(address, "hid", "-1"));
			return true;
		}
		return false;
	}
		
	// Проверка введенных данных

	private boolean updateAddress()
	{

		// Index 0 of either list is treated as no selection; hid is then set to 0 and nothing is
		// sent.
		if(city.getSelectedIndex() == 0 || street.getSelectedIndex() == 0  )
		{
			JOptionPane.showMessageDialog(parentFrame, "Укажите дом и улицу"
					, "Сообщение", JOptionPane.ERROR_MESSAGE);
			hid = 0;

			return false;
		}

		// The lookup is redone here, so hid matches the current city, street, house and frac even
		// if no listener fired after the last edit.
		getArea();
		// -1 means the directory has no such house or the lookup failed. Nothing is saved and
		// false is returned, after either offering the house card (when the server allowed
		// creation) or showing an error.
		if(hid == -1)
		{
			if(canCreate == true)
			{
				if(JOptionPane.showConfirmDialog(parentFrame, "Включить редактирование дома?", "Редактирование дома"
			   , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					editHouse();
				}
			}
			else
			{ //Такого дома нет в справочнике
				JOptionPane.showMessageDialog(parentFrame, "Такого дома нет в справочнике", "Сообщение", JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			// Sends hid with every typed field plus the displayed city and street texts; the
			// returned boolean is the result of the server status check.
			Request req = new Request();
			req.setModule(module);
			req.setAction("AddressParamValueUpdate");
			req.setAttribute("object", objectID);
			req.setAttribute("param", id);
			req.setAttribute("hid", hid);
			req.setAttribute("flat", flat.getText().trim());
			req.setAttribute("room", room.getText().trim());
			req.setAttribute("pod", pod.getText().trim());
			req.setAttribute("floor", floor.getText().trim());
			req.setAttribute("cityStr", city.getSelectedItem().toString());
			req.setAttribute("quarter", quarter.getText().trim());
			req.setAttribute("streetStr", street.getSelectedItem().toString());
			req.setAttribute("house", house.getText().trim());
			req.setAttribute("frac", frac.getText().trim());
			req.setAttribute("index", index.getText().trim());
			req.setAttribute("area", area.getText().trim());
			req.setAttribute("comment",comment.getText().trim());
			Document doc = getDocument(req);
			return  ClientUtils.checkStatus(parentFrame, doc);
		}
		return false;
	}
	
	// Заполнение полей ввода

	public void setData()
	{
		// Loads the stored value for this object and parameter, and always resets to the address
		// card first, even if the house card was left open.
		Request request = new Request();
		request.setModule(module);
		request.setAction("AddressParamValueGet");
		request.setAttribute("object", objectID);
		request.setAttribute("param", id);

		mainLayout.show(this, PANEL_ADDRESS);
		editMode = MODE_ADDRESS;
		setDocument(getDocument(request));
	}

	public void setDocument(Document doc)
	{
		// On a failed status nothing is changed, so the fields keep their previous contents.
		if(ClientUtils.checkStatus(this, doc))
		{
			street.requestFocusInWindow();
			city.setModel(ClientUtils.buildComboBox(XMLUtils.selectNode(doc, "//cities"), null));
			// streets must be assigned before setCityComboBox below, because a city selection
			// rebuilds the street box from it.
			streets = new AddressList(XMLUtils.selectNode(doc, "//streets"));
	            
			Element address = XMLUtils.selectElement(doc, "//address");
			index.setText(XMLUtils.getAttribute(address, "index", ""));
			house.setText(XMLUtils.getAttribute(address, "house", ""));
			frac.setText(XMLUtils.getAttribute(address, "frac", ""));
			flat.setText(XMLUtils.getAttribute(address, "flat", ""));
			pod.setText(XMLUtils.getAttribute(address, "pod", ""));
			floor.setText(XMLUtils.getAttribute(address, "floor", ""));
			room.setText(XMLUtils.getAttribute(address, "room", ""));
			comment.setText(XMLUtils.getAttribute(address, "comment", ""));
			area.setText(XMLUtils.getAttribute(address, "area", ""));
			quarter.setText(XMLUtils.getAttribute(address, "quarter", ""));

			// A cityid of "0" means no city is stored; the default.city setting is then used, with
			// "0" as its fallback.
			String cityid = XMLUtils.getAttribute(address, "cityid", "0");
			hid = Integer.parseInt(XMLUtils.getAttribute(address, "hid", "-1"));
			if(cityid.equals("0"))
			{
				cityid = setup.get("default.city", cityid);
			}
			// If this changes the city selection, cityStateChanged clears the area, quarter, index
			// and hid just filled. Selecting the street next can refill them through getArea when
			// the house text is not empty.
			setCityComboBox(cityid);

			// The street is set after the city, since the street list depends on the selected
			// city.
			String streetid = XMLUtils.getAttribute(address, "streetid", "0");
			setStreetComboBox(streetid);
			houseEditor.setAddressMap(doc);
		}
	}

	// Выбор и другие действия с районом

	private void getArea()
	{
		// Asks the admin module for the house matching city, street, house and frac, and copies
		// area, quarter, index, hid, pod_diapazon and canCreate from the reply's address element.
		// Missing attributes fall back to empty text, hid -1 and canCreate false. A failed status
		// only sets hid to -1 and leaves the shown fields as they were.
		Request request = new Request();
		request.setModule("admin");
		request.setAction("GetArea");
		// Both combos must hold a ComboBoxItem selection when this runs.
		request.setAttribute("cityid", ((ComboBoxItem) city.getSelectedItem()).getObject());
		request.setAttribute("streetid", ((ComboBoxItem) street.getSelectedItem()).getObject());
		request.setAttribute("house", house.getText());
		request.setAttribute("frac", frac.getText());
		Document doc = getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
		{
			Element address = XMLUtils.selectElement(doc, "//address");
			area.setText(XMLUtils.getAttribute(address, "area", ""));
			quarter.setText(XMLUtils.getAttribute(address, "quarter", ""));
			index.setText(XMLUtils.getAttribute(address, "box_index", ""));
			hid = Integer.parseInt(XMLUtils.getAttribute(address, "hid", "-1"));
			pod_diapazon = XMLUtils.getAttribute(address, "pod_diapazon", "");
			Boolean b = Utils.parseBoolean(address.getAttribute("canCreate"));
			canCreate = (b == null) ? false : b.booleanValue();

			//Тут прикрутить проверку подъезда по диапазону
		}
		else
		{
			hid = -1;
		}
	}

	// Смена города: перестроение списка улиц

	void cityStateChanged(ItemEvent e)
	{
		// Only the SELECTED half of a change rebuilds the streets; the DESELECTED event that Swing
		// sends for the old item goes straight to StateChanged, which sets hid to -1.
		if(e.getStateChange() == ItemEvent.SELECTED)
		{
			// The id is parsed with Integer.valueOf, so each city item's object must be a numeric
			// string.
			String cityId = (String)((ComboBoxItem) city.getSelectedItem()).getObject();
			// Получаем код текущего города
			streets.buildComboBox(street, Integer.valueOf(cityId).intValue(), false, true);
			// Заполняем список улиц
			area.setText("");
			// Values derived from the old house no longer apply, so they are cleared and hid is
			// reset until a new lookup.
			quarter.setText("");
			index.setText("");
			hid = -1;
			pod_diapazon = "";
		}
		// Runs for both halves of the change; after a rebuild the lookup runs only if the new
		// street list still has a street other than index 0 selected.
		StateChanged(e);
	}

	private void StateChanged(ItemEvent e) 
	{
		// hid is reset without a request unless this is a SELECTED event with city and street
		// chosen and a non-empty house. For example, picking a street with house "12" typed calls
		// getArea, while the same pick with the house empty leaves hid at -1.
		if(e.getStateChange() != ItemEvent.SELECTED || city.getSelectedIndex() == 0 || street.getSelectedIndex() == 0 || "".equals(house.getText()))
		{
			hid = -1;
		}
		else
		{
			getArea();
		}
	}

	private void house_keyPressed(KeyEvent e)
	{
		// Only Enter triggers the lookup; every other key is ignored.
		if(e.getKeyCode() != KeyEvent.VK_ENTER)
		{
			return;
		}
		if(city.getSelectedIndex() == 0 || street.getSelectedIndex() == 0 || "".equals(house.getText()))
		{
			hid = -1;
		}
		else
		{
			getArea();
		}
	}

	private void house_focusLost(FocusEvent e)
	{
		// Same checks as StateChanged, but with no event state involved, so leaving house or frac
		// always either resets hid or runs the lookup.
		if(city.getSelectedIndex() == 0 || street.getSelectedIndex() == 0 || "".equals(house.getText()))
		{
			hid = -1;
		}
		else
		{
			getArea();
		}
	}

	public void setOkButton(JButton panel)
	{
		// Focus traversal from the flat field goes to the given button.
		flat.setNextFocusableComponent(panel);
	}

	public void editHouse()
	{
		// Seeds the house card with the current city, street, house text and index, and resets
		// amount to "0" and comment and date to empty, so each house edit starts from fresh
		// values.
		mainLayout.show(this, PANEL_HOUSE);
		editMode = MODE_HOUSE;
		houseEditor.setCityComboBox(city.getSelectedId());
		houseEditor.setStreetComboBox(street.getSelectedId());
		houseEditor.house.setText(house.getText());
		houseEditor.box_index.setText(index.getText());
		houseEditor.amount.setText("0");
		houseEditor.comment.setText("");
		houseEditor.datePanel.setDateString("");
	}

	public void editAddress()
	{
		mainLayout.show(this, PANEL_ADDRESS);
		editMode = MODE_ADDRESS;
		// Copies back the house card's index, house text and the display text of its area and
		// quarter selections, then selects its city and street here; those selections can fire the
		// listeners, which may reset hid and look the house up again.
		index.setText(houseEditor.box_index.getText());
		house.setText(houseEditor.house.getText());
		area.setText(((ComboBoxItem) houseEditor.area.getSelectedItem()).toString());
		quarter.setText(((ComboBoxItem) houseEditor.quarter.getSelectedItem()).toString());
		setCityComboBox(houseEditor.city.getSelectedId());
		setStreetComboBox(houseEditor.street.getSelectedId());
	}

	private void setCityComboBox(String cityId)
	{
	   // When the id is not found, the selection moves to index 1 and back to 0, so item events
	   // fire and the street list and derived fields reset even if index 0 was already selected;
	   // this needs at least two entries.
	   if(!ClientUtils.setComboBoxSelection(city, cityId))
	   {
		  // Переключаем выбор, чтобы сработало событие смены города
		  city.setSelectedIndex(1);
		  city.setSelectedIndex(0);
	   }
	}

	private void setStreetComboBox(String streetId)
	{
		// A street id missing from the current city's list is looked up in the full street list.
		// If found, it is inserted at position 1 with a suffix marking a wrong city, gets all its
		// attributes copied and is selected, so the stored street stays visible. Otherwise index 0
		// is selected.
		if(!ClientUtils.setComboBoxSelection(street, streetId))
		{
		   // streetId must be numeric, since it is parsed with Integer.valueOf.
		   Map<String,String> val = streets.getAddressById(Integer.valueOf(streetId));
		   if(val != null)
		   {
			   ComboBoxItem item = new ComboBoxItem(streetId, val.get("title")+"[неверный город]");
			   for(String key : val.keySet())
			   {
				   item.put(key, val.get(key));
			   }
			   ((DefaultComboBoxModel) street.getModel()).insertElementAt(item,1);
			   street.setSelectedIndex(1);
		   }
		   else
		   {
			  street.setSelectedIndex(0);
		   }
		}
	}

}
