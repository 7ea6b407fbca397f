/*
 * Provides a paged, filterable editor panel for a city-bound directory of the address base. The
 * default constructor sets it up for areas in mode 6, and subclasses pass a different title, mode,
 * list request, filter attribute and table layout. setData requests one page of the list filtered
 * by name and city, then refreshes the table and page count. On its first call it also loads the
 * cities (mode 5) into both combo boxes. actionPerformed handles new, edit, delete and refresh;
 * the editor's OK sends UpdateAddressDirectory and then reloads the list.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.model.Page;

public class AreaNamesEditor extends BGPanel
{
    /**
     * Record being edited: "-1" after newItem, the row's ID column after editItem, and sent as
     * "id" when OK is pressed.
     */
    private String id = null;
    private String nameEditor;
    private int mode;
    /**
     * Mode passed to GetAddressDirectory to fetch the cities that fill both city combo boxes.
     */
    private int modeCity = 5;
    /**
     * The request that lists the table, its name filter, and the table's layout in module.xml.
     */
    private String listAction;
    private String filterParameter;
    private String tableId;
    /**
     * Its ok, reset, cancel and help commands are routed to bGControlPanel_02_actionPerformed.
     */
    private BGButtonPanelRestoreOkCancelHelp panelOkCancel = new BGButtonPanelRestoreOkCancelHelp();
    private BGTextField title = new BGTextField();
    private BGComboBox city = new BGComboBox();
    /**
     * Postcode of a street (mode 7); the other directories have none.
     */
    private BGTextField index = new BGTextField();

    private JPanel editorPanel = new JPanel(new GridBagLayout());
    private JPanel filterPanel = new JPanel(new GridBagLayout());

    private BGTextField filterName = new BGTextField();
    private BGComboBox filterCity = new BGComboBox();
    private BGButton filterFind = new BGButton();
    private BGButton filterClear = new BGButton();
    private JToggleButton filterSwitchButton = new JToggleButton();

    private BGTable table = new BGTable();
    /**
     * Any property change on it reloads the current page through setData.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * True until the first setData call, which is the only call that loads the city lists.
     */
    private boolean first = true;

    @Override
    public void init(JFrame owner, String module, int moduleID)
    {
        super.init(owner, module, moduleID);
        // The key is the runtime class name, so a subclass gets a different key from this class.
        pagePanel.setKey(getClass().getName());
        // The column f1 and the titles "ID" and "CITYID" used by editItem and delete must be in the
        // header read here.
        table.setHeader("seltevo.billing.module.contract.directory.setup", moduleDoc, tableId);
    }

    public AreaNamesEditor()
    {
        // Default setup: mode 6, list request GetAddressArea, name filter attribute "areaname" and
        // table layout "area".
        this("Справочник районов", 6, "GetAddressArea", "areaname", "area");
    }

    /**
     * Another city-bound directory of the address base, kept by UpdateAddressDirectory in this mode.
     */
    protected AreaNamesEditor(String nameEditor, int mode, String listAction, String filterParameter, String tableId)
    {
        this.nameEditor = nameEditor;
        this.mode = mode;
        this.listAction = listAction;
        this.filterParameter = filterParameter;
        this.tableId = tableId;
        // Layout errors are printed rather than thrown, so the panel is still created, possibly
        // incomplete.
        try
        {
            // Both panels start hidden: the filter toggle shows the filter, and newItem or
            // editItem shows the editor.
            editorPanel.setVisible(false);
            filterPanel.setVisible(false);
            ClientUtils.addShowCodeListener(table);
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        JPanel selectPanel = new JPanel(new GridBagLayout());
        selectPanel.setBorder(new BGTitleBorder(nameEditor));
        selectPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        filterClear.setText(" Очистить ");
        filterClear.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clears the name, selects index 0 of the city filter (the "any" entry once cities
                // are loaded), and reloads from a re-initialized page panel.
                pagePanel.init();
                filterName.setText("");
                filterCity.setSelectedIndex(0);
                setData();
            }
        });

        filterFind.setText(" Найти ");
        filterFind.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Re-initializes paging before reloading, so a new filter is not applied to a
                // stale page index.
                pagePanel.init();
                setData();
            }
        });

        filterPanel.setBorder(new BGTitleBorder(" Фильтр "));
        filterPanel.add(new JLabel("Название"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filterPanel.add(new JLabel("Город"), new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filterPanel.add(filterName, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filterPanel.add(filterCity, new GridBagConstraints(1, 1, 1, 1, 0.2D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filterPanel.add(filterClear, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filterPanel.add(filterFind, new GridBagConstraints(3, 1, 1, 1, 0.1D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        pagePanel.init();
        pagePanel.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                setData();
            }

        });

        filterSwitchButton.setText(" Фильтр ");
        filterSwitchButton.setSelected(false);
        filterSwitchButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                filterPanel.setVisible(filterSwitchButton.isSelected());
            }
        });

        buttonPanel.add(filterSwitchButton, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        buttonPanel.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        selectPanel.add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        editorPanel.setBorder(new BGTitleBorder(" Редактор "));
        editorPanel.add(new JLabel("Наименование:"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(title, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        editorPanel.add(new JLabel("Город:"), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(city, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        JLabel indexLabel = new JLabel("Индекс:");
        // The postcode row is shown only in mode 7, but its field is always sent with the update.
        indexLabel.setVisible(mode == 7);
        index.setVisible(mode == 7);
        editorPanel.add(indexLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(index, new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        editorPanel.add(panelOkCancel, new GridBagConstraints(0, 3, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 10, 5, 10), 0, 0));
        panelOkCancel.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                bGControlPanel_02_actionPerformed(e);
            }
        });
        // Rows from top to bottom are filter, list and editor; only the list row takes extra
        // vertical space.
        setLayout(new GridBagLayout());
        add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(selectPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // only react to the left mouse button
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
                    return;
                // A left double-click opens the selected row in the editor.
                if (e.getClickCount() == 2)
                    editItem();
            }
        });
    }

    public void setData()
    {
        // -1 is sent when no city is selected, which is the same id the "any" entry carries. On
        // the first call the filter combo is still empty, so that first page is requested with
        // cityid -1.
        int selectedObject = -1;
        ComboBoxItem item = (ComboBoxItem) filterCity.getSelectedItem();
        if (item != null)
            selectedObject = Utils.parseInt(item.getObject().toString());

        Request request = new Request();
        request.setModule(module);
        request.setAction(listAction);
        request.setPageIndex(pagePanel.getPageIndex());
        request.setPageSize(pagePanel.getPageSize());
        request.setAttribute(filterParameter, filterName.getText().trim());
        request.setAttribute("cityid", selectedObject);

        Document doc = TransferManager.getDocument(request, this);
        // The table is updated only when the response status passes the check.
        if (ClientUtils.checkStatus(this, doc))
            setDocument(doc);

        // The list is requested before the cities, so the city combos are still empty while that
        // first request is built.
        if (first)
        {
            request = new Request();
            request.setModule(module);
            request.setAction("GetAddressDirectory");
            request.setAttribute("mode", modeCity);
            doc = TransferManager.getDocument(request, this);
            if (ClientUtils.checkStatus(this, doc))
            {
                ClientUtils.buildComboBox(city, XMLUtils.selectNode(doc, "//directory"), null);
                ClientUtils.buildComboBox(filterCity, XMLUtils.selectNode(doc, "//directory"), null);
                ((DefaultComboBoxModel) filterCity.getModel()).insertElementAt(new ComboBoxItem("-1", "Любой"), 0);
                filterCity.setSelectedIndex(0);
            }

            // Cleared even if the city request failed, so the city lists are not requested again.
            first = false;
        }
    }

    public void setDocument(Document doc)
    {
        table.updateData(doc);
        // The page count comes from the table element of the same response that filled the rows.
        pagePanel.setPageCount(Page.getPageCount(XMLUtils.selectElement(doc, "//table")));
    }

    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("newItem".equals(actionCommand))
        {
            editorPanel.setVisible(true);
            // "-1" tells UpdateAddressDirectory to create a record. The city is preselected from
            // the filter's current choice.
            id = "-1";
            title.setText("");
            index.setText("");
            city.setSelectedId(filterCity.getSelectedId());
        }
        else if ("editItem".equals(actionCommand))
        {
            editItem();
        }
        else if ("deleteItem".equals(actionCommand))
        {
            // -1 means no row is selected.
            int select = table.getSelectedRow();
            if (select == -1)
            {
                JOptionPane.showMessageDialog(this, "Выберите строку для удаления!", "Сообщение", JOptionPane.OK_OPTION);
                return;
            }

            // Deletion needs a selected row and a confirmation that names its title (f1). The row's
            // ID column identifies the record.
            if (!ClientUtils.confirmDelete(this, table.getColumnValueString(select, "f1")))
                return;

            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteAddressDirectory");
            // The directory mode and the row's ID column identify what to delete; the list reloads
            // only if the delete succeeds.
            request.setAttribute("mode", mode);
            request.setAttribute("id", table.getColumnValue(select, "ID"));
            if (!ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                return;

            setData();
        }
        else if ("refresh".equals(actionCommand))
        {
            setData();
        }
    }

    void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("ok".equals(actionCommand))
        {
            // OK requires a non-blank title and a selected city before anything is sent.
            if (title.getText().trim().length() == 0)
            {
                JOptionPane.showMessageDialog(this, "Введите наименование", "Сообщение", JOptionPane.OK_OPTION);
                return;
            }

            if (city.getSelectedItem() == null)
            {
                JOptionPane.showMessageDialog(this, "Выберите город", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateAddressDirectory");
            request.setAttribute("mode", mode);
            request.setAttribute("id", id);
            request.setAttribute("title", title.getText().trim());
            // The index is always sent; outside mode 7 it holds whatever newItem or editItem put
            // in the hidden field.
            request.setAttribute("index", index.getText().trim());
            request.setAttribute("cityid", ((ComboBoxItem) city.getSelectedItem()).getObject());
            if (ClientUtils.checkStatus(this, getDocument(request)))
                setData();

            // The editor is hidden even when the update fails the status check.
            editorPanel.setVisible(false);
        }
        else if ("reset".equals(actionCommand))
        {
            // Reset reloads only the list and leaves the editor fields as they are.
            setData();
        }
        else if ("cancel".equals(actionCommand))
        {
            editorPanel.setVisible(false);
        }
        else if ("help".equals(actionCommand))
        {
            openHelp(this.getClass().getName());
        }
    }

    void list_mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2)
            editItem();
    }

    /**
     * Loads the selected row into the editor: ID is the record id, f1 the title, f4 the postcode
     * and CITYID the city. Later actions reuse these column names.
     */
    public void editItem()
    {
        int select = table.getSelectedRow();
        if (select == -1)
        {
            JOptionPane.showMessageDialog(this, "Выберите строку для редактирования!", "Сообщение", JOptionPane.OK_OPTION);
            return;
        }

        editorPanel.setVisible(true);
        id = table.getColumnValueString(select, "ID");
        title.setText(table.getColumnValueString(select, "f1"));
        index.setText(table.getColumnValueString(select, "f4"));
        city.setSelectedId(table.getColumnValueString(select, "CITYID"));
    }
}
