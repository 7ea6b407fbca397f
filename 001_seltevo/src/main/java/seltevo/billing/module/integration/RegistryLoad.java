/*
 * Provides an abstract Swing panel for working with registers of one kind, chosen by the type
 * value that every server request sends as regtype. The top table lists registers in the chosen
 * period, and double-clicking a row fetches that register's items and load log into the lower
 * tabs. Uploading sends a file, a load pattern, a date and a title, then reloads the list and
 * opens the new register. Process, roll back and delete act on the selected row after a yes/no
 * confirmation. The list refresh in setData does nothing until init() sets the init flag, and
 * init() also fills the pattern list.
 */
package seltevo.billing.module.integration;

import seltevo.billing.common.BGFileCodec;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Subclasses pass the register kind and the title of the item-view tab to the constructor, and
 * init() must run before setData() loads anything.
 */
public abstract class RegistryLoad extends BGPanel
{

    /**
     * Register kinds passed in as the type argument and sent to the server as the regtype
     * attribute.
     */
    protected static final int PAYMENT = 0;
    protected static final int CHARGE = 1;
    protected int type = PAYMENT;
    /**
     * Title of the second lower tab, the one that holds registerItemsTable.
     */
    protected String tabName = "";
    /**
     * Lower tabs, where index 0 is the load log and index 1 is the item view.
     */
    private JTabbedPane reportAndViewPanel = new JTabbedPane();
    /**
     * Period filter for the register list, whose two date strings go to the server as date1 and
     * date2.
     */
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
    private JTextArea loadReport_TA = new JTextArea();
    protected BGTable registerItemsTable = new BGTable();
    private BGSelectFilePanel selectFilePanel = new BGSelectFilePanel(this, false, true);
    /**
     * Filled by init() with this type's patterns; each item's object is a string whose part before
     * the first colon is the pattern id, and the value "0" is rejected at upload.
     */
    private JComboBox pattern_CB = new JComboBox();
    protected BGTable registersTable = new BGTable();
    private BGTextField title_TF = new BGTextField();
    /**
     * Register date sent with an upload; an empty value blocks the upload.
     */
    private BGControlPanelDateNoB datePanel = new BGControlPanelDateNoB();

    /**
     * Components are built first, so the listener and dates below work on fields that are already
     * laid out; the final setData() asks the server only if the init flag is already set.
     */
    public RegistryLoad(JFrame frame, int type, String tabName)
    {
        this.type = type;
        this.tabName = tabName;
        parentFrame = frame;
        module = "admin.integration";
        // A failure while building the layout is only printed, so construction goes on with a
        // possibly partial panel.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        registersTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Single clicks only select rows; a null id means no row was picked, so nothing is
                // fetched.
                if (e.getClickCount() != 2) return;
                String id = ClientUtils.getRowID(RegistryLoad.this, registersTable, "Выберите строку!");
                if (id != null) viewRegister(id);
            }
        });
        // Both ends of the filter start at the same current date.
        Calendar now = new GregorianCalendar();
        periodPanel.setDateCalendar1(now);
        periodPanel.setDateCalendar2(now);
        setData();
    }

    /**
     * Puts the filter and register-control panels in row 0 and a vertical split below that spans
     * both columns, with the register list on top and the upload row plus the log/view tabs
     * underneath.
     */
    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());
        JPanel filterPanel = new JPanel();
        JPanel registersPanel = new JPanel();
        JPanel registerActions = new JPanel();

        registersPanel.setBorder(new BGTitleBorder(" Реестры "));
        registersPanel.setLayout(new GridBagLayout());
        registerActions.setBorder(new BGTitleBorder(" Загрузка реестра "));
        registerActions.setLayout(new GridBagLayout());

        reportAndViewPanel.setBorder(new BGTitleBorder(" Лог загрузки / просмотр реестра"));

        JButton filterButton = new JButton();

        JScrollPane jScrollPane1 = new JScrollPane();
        JScrollPane jScrollPane2 = new JScrollPane();
        // The filter button reloads the register list for the period currently entered.
        filterButton.setText(">>");
        filterButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setData();
            }
        });

        JButton loadButton = new JButton();
        loadButton.setText("Загрузить");
        loadButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                loadButton_actionPerformed(e);
            }
        });

        JPanel jPanel1 = new JPanel();
        JPanel jPanel2 = new JPanel();
        jPanel1.setLayout(new GridBagLayout());
        jPanel2.setLayout(new GridBagLayout());

        JButton processButton = new JButton();
        JButton rollBackButton = new JButton();
        processButton.setText("Провести реестр");
        processButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                processButton_actionPerformed(e);
            }
        });

        rollBackButton.setText("Откатить реестр");
        rollBackButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rollBackButton_actionPerformed(e);
            }
        });

        // The log is read-only, filled by viewRegister and cleared by deleteItem.
        loadReport_TA.setEditable(false);
        loadReport_TA.setBorder(new EmptyBorder(3, 5, 3, 5));
        filterPanel.setLayout(new GridBagLayout());
        filterPanel.add(new JLabel("Период:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.add(periodPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 3, 0, 0), 0, 0));
        filterPanel.add(Box.createHorizontalStrut(8),
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.add(filterButton,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0), 0, 0));

        BGSwingUtilites.wrapBorder(filterPanel, " Фильтр ");

        jScrollPane2.getViewport().add(registerItemsTable);

        JScrollPane jScrollPane3 = new JScrollPane();
        registersPanel.add(jScrollPane3,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        jScrollPane3.getViewport().add(registersTable);

        // Добавляем панели
        reportAndViewPanel.add("Лог загрузки", jPanel1);
        // Tab order matters, because viewRegister selects index 0, the load log.
        reportAndViewPanel.add(tabName, jPanel2);
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        actionPanel.setBorder(new BGTitleBorder(" Управление реестром "));
        actionPanel.add(processButton);
        actionPanel.add(rollBackButton);
        BGSplitPane splitPane = new BGSplitPane(JSplitPane.VERTICAL_SPLIT);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(registerActions, BorderLayout.NORTH);
        panel.add(reportAndViewPanel, BorderLayout.CENTER);
        splitPane.setTopComponent(registersPanel);
        splitPane.setBottomComponent(panel);
        add(filterPanel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(actionPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(splitPane,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The scroll pane fills the rest of its row.
        jPanel1.add(jScrollPane1,
                new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 3, 3), 0, 0));
        jScrollPane1.getViewport().add(loadReport_TA);
        jPanel2.add(jScrollPane2,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 3, 3), 0, 0));
        // Upload row columns run label, file, date, pattern, title and button from 0 to 10, with 6
        // and 7 left empty; the 0.8 and 0.2 weights share spare width between the file field and
        // the title field.
        registerActions.add(new JLabel("Файл:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(selectFilePanel,
                new GridBagConstraints(1, 0, 1, 1, 0.8, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(pattern_CB,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(new JLabel("Название:"),
                new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(title_TF,
                new GridBagConstraints(9, 0, 1, 1, 0.2, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(loadButton,
                new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 5), 0, 0));
        registerActions.add(new JLabel("Дата:"),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(new JLabel("Шаблон:"),
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
        registerActions.add(datePanel,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 5, 0), 0, 0));
    }

    /**
     * Replaces the register table with the rows this type has for the period's two dates; if the
     * status check fails, the table keeps its old rows.
     */
    @Override
    public void setData()
    {
        // No request is made until init() has set the flag.
        if (!init) return;

        Request request = new Request();
        request.setModule(module);
        request.setAction("RegisterTable");
        request.setAttribute("regtype", type);
        request.setAttribute("date1", periodPanel.getDateString1());
        request.setAttribute("date2", periodPanel.getDateString2());

        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            registersTable.updateData(XMLUtils.selectNode(doc, "//table"));
        }
    }

    /**
     * Sets the init flag and loads this type's patterns into pattern_CB; it does not call
     * setData() itself, so the register list fills only on a later refresh.
     */
    protected void init()
    {
        init = true;

        Request request = new Request();
        request.setModule(module);
        request.setAction("LoadPatternList");
        request.setAttribute("regtype", type);
        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            ClientUtils.buildComboBox(pattern_CB, XMLUtils.selectElement(doc, "//list"), "");
        }
    }

    public void processButton_actionPerformed(ActionEvent e)
    {
        // Processing needs a selected row, and any dialog answer other than Yes, including closing
        // it, cancels.
        String id = ClientUtils.getRowID(this, registersTable, "Выберите строку!");
        if (id == null)
        {
            return;
        }
        if (JOptionPane.showConfirmDialog(parentFrame, "Провести реестр?", "Проводка", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        // id - id реестра, по которому дан запрос на проведение

        Request request = new Request();
        request.setModule(module);
        request.setAction("ProcessRegister");
        request.setAttribute("regtype", type);
        request.setAttribute("id", id);
        Document doc = TransferManager.getDocument(request);

        // The list is reloaded only on success, so a failed request leaves the table as it was.
        if (ClientUtils.checkStatus(this, doc))
        {
            JOptionPane.showMessageDialog(this, "Реестр проведен", "Ресстр проведен", JOptionPane.INFORMATION_MESSAGE);
            setData();
        }
    }

    /**
     * Follows the same select, confirm, send and refresh steps as processing, using the
     * RollBackRegister action.
     */
    public void rollBackButton_actionPerformed(ActionEvent e)
    {
        String id = ClientUtils.getRowID(this, registersTable, "Выберите строку!");
        if (id == null)
        {
            return;
        }
        if (JOptionPane.showConfirmDialog(parentFrame, "Откатить реестр?", "Откат", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;

        Request request = new Request();
        request.setModule(module);
        request.setAction("RollBackRegister");
        request.setAttribute("regtype", type);
        request.setAttribute("id", id);
        Document doc = TransferManager.getDocument(request);

        if (ClientUtils.checkStatus(this, doc))
        {
            JOptionPane.showMessageDialog(this, "Произведен откат реестра", "Откат реестра", JOptionPane.INFORMATION_MESSAGE);
            setData();
        }
    }

    /**
     * Looks the register up by register_id and on success fills both the item table and the log
     * text, then switches to the log tab rather than the item tab.
     */
    private void viewRegister(String id)
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("RegisterItemTable");
        request.setAttribute("regtype", type);
        request.setAttribute("register_id", id);
        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            registerItemsTable.updateData(XMLUtils.selectElement(doc, "//table"));
            loadReport_TA.setText(XMLUtils.selectElement(doc, "//load_log").getTextContent());
            reportAndViewPanel.setSelectedIndex(0);
        }
    }

    /**
     * Checks the inputs in order (file, pattern, date), stops at the first missing one with an
     * error dialog, and otherwise sends the encoded file.
     */
    public void loadButton_actionPerformed(ActionEvent e)
    {
        File files = selectFilePanel.getSelectedFile();
        if (files == null)
        {
            JOptionPane.showMessageDialog(this, "Выберите файл!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ComboBoxItem pattern = (ComboBoxItem) pattern_CB.getSelectedItem();
        // A null selection or the "0" item both count as no pattern chosen.
        if (pattern == null || pattern.getObject().equals("0"))
        {
            JOptionPane.showMessageDialog(this, "Выберите шаблон загрузки!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String date = datePanel.getDateString();
        if (Utils.isEmptyString(date))
        {
            JOptionPane.showMessageDialog(this, "Введите дату реестра!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String title = title_TF.getText();
        // A blank title falls back to the file name, so an empty field with file reg.txt gives the
        // title reg.txt.
        if (Utils.isBlankString(title))
        {
            title = files.getName();
        }

        // Only the part before the first colon is sent as pattern_id: the object "12:abc" splits
        // into "12" and "abc" and gives 12, and a first part that is not a number is parsed with
        // -1 as the fallback.
        String[] id_enc = ((String) pattern.getObject()).split(":");
        int patternId = Utils.parseInt(id_enc[0], -1);

        Request request = new Request();
        request.setModule(module);
        request.setAction("LoadRegister");
        request.setAttribute("regtype", type);
        request.setAttribute("file", BGFileCodec.encode(files));
        request.setAttribute("pattern_id", String.valueOf(patternId));
        request.setAttribute("title", title);
        request.setAttribute("date", date);
        Document doc = TransferManager.getDocument(request);
        // The list is reloaded whether or not the upload worked; on success the root element's id
        // attribute names the new register, which is then opened.
        if (ClientUtils.checkStatus(this, doc))
        {
            setData();
            String id = doc.getDocumentElement().getAttribute("id");
            viewRegister(id);
        }
        else setData();
    }

    @Override
    public void deleteItem()
    {
        // Deleting needs a selected row and a Yes answer, like processing and rollback.
        String id = ClientUtils.getRowID(this, registersTable, "Выберите строку!");
        if (id == null)
        {
            return;
        }
        if (JOptionPane.showConfirmDialog(parentFrame, "Удалить реестр?", "Удаление", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;

        Request request = new Request();
        request.setModule(module);
        request.setAction("DeleteRegister");
        request.setAttribute("regtype", type);
        request.setAttribute("id", id);
        if (ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
        {
            // Only the log text is cleared here; the item table keeps whatever register it last
            // showed.
            loadReport_TA.setText("");
            setData();
        }
    }
}
