/*
 * Builds an address filter condition from a street, house, flat and room. Typing three or more
 * characters in the street combo queries the server for up to 25 matching streets. Choosing a
 * street records its id and loads that street's houses, which then fill the house combo as the
 * user types. Any keystroke in the street clears the house, flat, room and both ids, and a
 * keystroke in the house clears the house id, flat and room. As a result, getFilter yields a
 * filter only after a street and then a house have been chosen. The base class's parameter
 * checklist sits below the condition block.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

public class FilterEntityAttrAddressPanel extends FilterEntityAttrDefaultPanel<FilterEntityAttrAddress>
{
    protected BGComboBox city_CB = new BGComboBox();
    protected BGComboBox street = new BGComboBox();
    protected BGComboBox house = new BGComboBox();
    protected IntTextField pod_TF = new IntTextField();
    protected BGTextField flat_TF = new BGTextField();
    protected BGTextField room_TF = new BGTextField();
    private JPanel topPanel = null;

    /**
     * -1 means no street is chosen. Only streetEntered sets a real id; street keystrokes and
     * clearFilter reset it.
     */
    protected int selectedStreetId = -1;
    protected int selectedHouseId = -1;


    /**
     * Holds the house elements from the last FilterHouse response and is null until a street with
     * a positive id is entered. It is not reset when the street text changes or the filter is
     * cleared, so house suggestions come from the last loaded street.
     */
    Iterable<Element> houses = null;

    public FilterEntityAttrAddressPanel(Map<Integer, List<EntitySpecAttr>> parameterTypeMap) {
        // The base class uses parameter type 6 to pick this panel's list from parameterTypeMap.
        super(6, parameterTypeMap);
    }

    @Override
    protected void jbInit()
    {
        // This call creates paramsList, which the layout below adds and wraps.
        super.jbInit();

        // The editors of editable combos are text components; listening on them sees raw typing
        // rather than selection changes.
        final JTextComponent editor = (JTextComponent) street.getEditor().getEditorComponent();
        final JTextComponent editorHouse = (JTextComponent) house.getEditor().getEditorComponent();

        editor.addKeyListener(new KeyAdapter() {
            // This copy of the last text lets the listener skip rebuilding the list when a key
            // such as Shift leaves the text unchanged.
            private String previousEnteredText = "";

            @Override
            public void keyReleased(KeyEvent e) {
                // Every key release, even an arrow key, first drops dependent values and both ids,
                // so a stale house id can't outlive a street edit; Enter then restores the street
                // id through streetEntered.
                editorHouse.setText("");
                flat_TF.setText("");
                room_TF.setText("");
                selectedHouseId = -1;
                selectedStreetId = -1;

                if(e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    streetEntered();
                    return;
                }

                if(e.getKeyChar() == KeyEvent.VK_ESCAPE)
                {
                    editor.setText("");
                    street.hidePopup();
                    return;
                }

                // Arrow keys move through the open popup, so returning here keeps the list as it
                // is.
                if(e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
                    return;

                // The caret position is saved because replacing items and reopening the popup can
                // move the editor's caret; it is restored afterwards.
                int caretPosition = editor.getCaretPosition();

                String enteredText = editor.getText();

                if (!enteredText.equals(previousEnteredText)) {
                    // With three or more characters the server is queried; for example, "abc"
                    // triggers a lookup, while "ab" only resets the list to the typed text.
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

        // Fires when an entry is picked from the popup. The placeholder entry with id 0 is not
        // positive and so doesn't count as chosen, and any parse failure of the selected id is
        // swallowed.
        street.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    int streetId = Integer.valueOf(street.getSelectedId());
                    if (streetId > 0)
                        streetEntered();

                } catch (Exception ex) {}
            }
        });

        editorHouse.addKeyListener(new KeyAdapter() {
            private String previousEnteredText = "";

            @Override
            public void keyReleased(KeyEvent e) {
                // House keystrokes keep the street id and cached houses and clear only the house
                // id, flat and room.
                selectedHouseId = -1;
                flat_TF.setText("");
                room_TF.setText("");

                if(e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    houseEntered();
                    return;
                }

                if(e.getKeyChar() == KeyEvent.VK_ESCAPE)
                {
                    editorHouse.setText("");
                    house.hidePopup();
                    return;
                }

                if(e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
                    return;

                int caretPosition = editorHouse.getCaretPosition();

                String enteredText = editorHouse.getText();

                // House suggestions are rebuilt from the cached houses on every text change, with
                // no minimum length and no server request.
                if (!enteredText.equals(previousEnteredText)) {
                    initHousePopup(enteredText);
                    fillHouseList(enteredText);
                    house.hidePopup();
                    house.showPopup();
                    editorHouse.setCaretPosition(caretPosition);
                }

                previousEnteredText = enteredText;
            }
        });

        house.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    int houseId = Integer.valueOf(house.getSelectedId());
                    if (houseId > 0)
                        houseEntered();

                } catch (Exception ex) {}
            }
        });

        // Editing the flat clears the room, and Enter moves focus to the next component.
        flat_TF.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                room_TF.setText("");

                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }

            }
        });

        room_TF.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {

                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }

            }
        });

        final JButton searchButton = new JButton("Найти");
        searchButton.setName("find");
        searchButton.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e) {
                if (((JButton) e.getComponent()).getName().equals("find") && e.getKeyChar() == KeyEvent.VK_ENTER) {
                    return;
                }
            }
        });
        searchButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        // This is a two-column grid. The street and house labels and combos span both columns in
        // rows 0–1 and 3–4, and the flat and room sit side by side in rows 5–6.
        JPanel addressParams = new JPanel(new GridBagLayout());

        addressParams.add(new JLabel("Улица:"),
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(street,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("Дом [дробь]:"),
                new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(house,
                new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("Квартира:"),
                new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(flat_TF,
                new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("ком."),
                new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

        addressParams.add(room_TF,
                new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

        // Both combos must be editable for the key listeners on their editor text components to
        // receive typing.
        street.setEditable(true);
        house.setEditable(true);

        topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder( " Условие " ));

        topPanel.add(addressParams,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


        BGSwingUtilites.wrapBorder( paramsList, " Параметры " );

        setLayout(new GridBagLayout());
        add(topPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The parameter list gets all extra vertical space (weighty 1.0), while the condition
        // block keeps its preferred height.
        add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    // оставляем в списке только введённый текст
    private void initStreetPopup(String streetTitle) {
        // Item 0 carries the typed text so the editor keeps showing it; its id 0 is never a
        // positive street id.
        street.removeAllItems();
        street.addItem(new ComboBoxItem(0, streetTitle));
    }
    private void initHousePopup(String houseTitle) {
        house.removeAllItems();
        house.addItem(new ComboBoxItem(0, houseTitle));
    }

    private void fillStreetList(String streetTitle) {
        // Asks the admin module's GetAddressStreet action for page 1 with 25 rows of streets
        // matching stname.
        final Request request = new Request();
        request.setModule("admin");
        request.setAction("GetAddressStreet");
        request.setPageIndex(1);
        request.setPageSize(25);
        request.setAttribute("stname", streetTitle);

        Document doc = getContext().getDocument(request);

        Iterable<Element> streets = XMLUtils.selectElements(doc, "data/table/data/row");
        // The list is reset only after the response arrives, so the typed-text entry stays first
        // and the matches follow it.
        initStreetPopup(streetTitle);

        for (Element s : streets) {
            // In each row, f0 is the street id and f1 the name, and f2 is appended in parentheses,
            // e.g. f1 "Main", f2 "North" gives "Main (North)".
            Integer streetId = Integer.valueOf(XMLUtils.getAttribute(s, "f0"));
            String streetName = XMLUtils.getAttribute(s, "f1") + " (" + XMLUtils.getAttribute(s, "f2") + ")";

            street.addItem(new ComboBoxItem(streetId, streetName));
        }

    }

    private void fillHouseList(String houseTitle) {
        initHousePopup(houseTitle);

        // дома ещё не загружены, пока улица не выбрана
        if(houses == null)
            return;

        // Every cached house is added whatever text was typed; the typed text only appears as
        // entry 0.
        for(Element s : houses) {
            Integer houseId = Integer.valueOf(XMLUtils.getAttribute(s, "id"));
            String houseName = XMLUtils.getAttribute(s, "house");

            house.addItem(new ComboBoxItem(houseId, houseName));
        }
    }

    private void streetEntered() {
        // An empty selected id is ignored. Otherwise the id is stored, focus moves to the next
        // component and that street's houses are loaded.
        if(!street.getSelectedId().equals("")) {
            selectedStreetId = Integer.valueOf(street.getSelectedId());
            FocusManager.getCurrentManager().focusNextComponent();
            System.out.println(selectedStreetId+ " \n");
            fillListByHouses(selectedStreetId);
        }
    }

    private void houseEntered() {
        // Records the house id and moves focus on; an empty selected id leaves selectedHouseId at
        // -1.
        if(!house.getSelectedId().equals("")) {
            selectedHouseId = Integer.valueOf(house.getSelectedId());
            FocusManager.getCurrentManager().focusNextComponent();
        }
    }

    private void fillListByHouses(int streetId) {
        // A non-positive id such as the placeholder's 0 sends no request and leaves the cached
        // houses unchanged.
        if(streetId > 0) {
            final Request request = new Request();
            request.setModule("admin");
            // The admin module's FilterHouse action returns the street's houses as data/list/item
            // elements with "id" and "house" attributes.
            request.setAction("FilterHouse");
            request.setAttribute("street", streetId);

            Document doc = getContext().getDocument(request);

            houses = XMLUtils.selectElements(doc, "data/list/item");
        }
    }

    @Override
    public FilterEntityAttrAddress getFilter() {
        // Both ids must be positive, otherwise the result is null. The house number and fraction
        // are parsed from the displayed house title by AddressUtil, while flat and room are passed
        // as raw text.
        if(selectedStreetId > 0 && selectedHouseId > 0)
            return new FilterEntityAttrAddress(paramsList.getSelectedIds(), selectedStreetId, AddressUtil.getHouse(house.getSelectedItem().toString()), AddressUtil.getHouseFrac(house.getSelectedItem().toString()), (int)pod_TF.getValue(), flat_TF.getText(), room_TF.getText());
        else return null;
    }

    @Override
    public void clearFilter()
    {
        // Resets the input widgets and both ids; the cached houses and the parameter checks are
        // not touched.
        BGSwingUtilites.clearFields( street, house, pod_TF, flat_TF, room_TF);
        selectedStreetId = -1;
        selectedHouseId = -1;
    }

}
