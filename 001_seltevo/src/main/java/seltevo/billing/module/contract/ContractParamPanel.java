/*
 * Shows one contract's parameters as a table under a parameter-group combo box, with a
 * per-parameter history view and an editor area below the table. setData sends a
 * "ContractParameters" request, and setDocument loads the reply into the combo box and the table.
 * The inherited flag fl is cleared while data loads, so the table-model and combo listeners send
 * no requests then. Types 1 and 5 are edited in the table cells and saved through updateParameter.
 * A double click routes other types to an editor card or a dialog, and a single click in column 2
 * switches to the history card. The editor cards and their button panel are built later, from a
 * task started by the four-argument init, which must be called.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.DialogContractSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CalendarDialog;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ContractParamPanel extends BGPanel
{

    /**
     * The parameter whose history was last loaded. These fields are written only after a
     * successful GetParameterHistory reply, and clearContractHistory reads them; both stay 0 until
     * then.
     */
    private int selectedPid;
    private int selectedPt;
    /**
     * False until the first successful setDocument. While it is false, setData adds list=1, so
     * only the first load carries that attribute.
     */
    private boolean isGet = false;
    private AddressEditor addressEditor;
    private ServiceEditor serviceEditor;
    private EmailEditor emailEditor;
    private ListParamEditor listEditor;
    private PhoneEditor phoneEditor;
    private JPanel tablePanel = null;
    /**
     * tableLayout switches tablePanel between the "param" and "history" cards. editorLayout picks
     * one editor card inside editorPanel.
     */
    private CardLayout tableLayout = new CardLayout();
    private CardLayout editorLayout = new CardLayout();
    /**
     * Holds editorPanel and the button panel once init's deferred task has built them. It is
     * hidden until an editor is opened.
     */
    private JPanel editorContainer = new JPanel();
    private JPanel editorPanel = new JPanel();
    private JComboBox groups = new BGComboBox();
    /**
     * Stays null until init's deferred task runs. editorContainerSetVisible dereferences it, so an
     * editor must not be shown before then.
     */
    private BGButtonPanelRestoreOkCancelHelp bGControlPanel_02;
    private BGTable historyTable = new BGTable();
    private TableContractParameters tableContractParameters = new TableContractParameters();

    public ContractParamPanel()
    {
        selectedPid = 0;
        selectedPt = 0;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        historyTable.init(parentFrame, "kernel", 0);
        historyTable.setHeader(rb_name, moduleDoc, "parameter_history");
        tableContractParameters.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e)
            {
                tableContract_mouseClicked(e);
            }

        });
        ((DefaultTableModel)tableContractParameters.getModel()).addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e)
            {
                // fl is false while setDocument refills the table, so loading rows does not send
                // them back to the server.
                if(fl && tableContractParameters.getRowCount() > 0)
                {
                    int n = e.getFirstRow();
                    ContractParameterTableRow row = (ContractParameterTableRow)tableContractParameters.getValueAt(n, 0);
                    String pt = String.valueOf(row.getParameterType());
                    String pid = String.valueOf(row.getParameterID());
                    Object value = tableContractParameters.getValueAt(n, 1);
                    if("1".equals(pt))
                    {
                        updateParameter("UpdateParameterType1", pt, pid, value, n);
                        EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                    } else
                    if("5".equals(pt))
                    {
                        updateParameter("UpdateParameterType5", pt, pid, value, n);
                        EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                    }
                }
            }

        });
    }

    /**
     * Builds the static layout: the group combo on top and, below it, tablePanel with two cards.
     * The "param" card holds the table and the hidden editor container; the "history" card holds
     * the history table, a clear button and a return button.
     */
    private void jbInit()
        throws Exception
    {
        JPanel paramPanel = new JPanel(new GridBagLayout());
        final JPanel historyPanel = new JPanel(new GridBagLayout());
        JPanel jParPanel = new JPanel(new GridBagLayout());
        JPanel jgPanel = new JPanel(new GridBagLayout());
        JButton deleteHistory = new JButton("Очистить историю");
        deleteHistory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                clearContractHistory();
            }

        });
        JButton returnButton = new JButton(" К списку параметров ");
        returnButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                tableLayout.show(tablePanel, "param");
            }

        });
        tablePanel = new JPanel(tableLayout);
        jgPanel.setBorder(new BGTitleBorder(" Группа параметров"));
        editorContainer.setVisible(false);
        // The table takes all the spare space.
        paramPanel.add(new JScrollPane(tableContractParameters), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Zero weights give the editor row only its preferred height; the table above takes the
        // spare space.
        paramPanel.add(editorContainer, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        groups.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e)
            {
                groups_itemStateChanged(e);
            }

        });
        jgPanel.add(groups, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jParPanel.add(jgPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(new JScrollPane(historyTable), new GridBagConstraints(0, 0, 3, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(deleteHistory, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 0), 0, 0));
        historyPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(returnButton, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 15), 0, 0));
        tablePanel.add(paramPanel, "param");
        tablePanel.add(historyPanel, "history");
        setLayout(new GridBagLayout());
        add(jParPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(tablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Clears the history of the last parameter whose history was loaded, using selectedPid and
     * selectedPt rather than the current table selection. After a successful reply it reloads that
     * history.
     */
    protected void clearContractHistory()
    {
        int accepted_history;
        Document doc;
        // Any answer but OK, including closing the dialog, aborts.
        accepted_history = JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите очистить историю данного параметра?", "Подтверждение", JOptionPane.OK_CANCEL_OPTION);
        if(accepted_history != JOptionPane.OK_OPTION)
            return;
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ClearParameterHistory");
        request.setAttribute("cid", cid);
        request.setAttribute("pid", selectedPid);
        request.setAttribute("pt", selectedPt);
        doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(doc))
            renewHistoryTable(selectedPid, selectedPt);

    }

    @Override
    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ContractParameters");
        request.setContractID(cid);
        if(!isGet)
            request.setAttribute("list", "1");
        // The reply is handed straight to setDocument, which fills the combo box and the table.
        setDocument(TransferManager.getDocument(request, this));
    }

    @Override
    public void setDocument(Document doc)
    {
        // A failed status leaves the combo box, the table, isGet and fl unchanged.
        if(ClientUtils.checkStatus(this, doc))
        {
            fl = false;
            Node condel = XMLUtils.getNode(doc, "condel");
            isGet = true;
            Node groupsNode = XMLUtils.getNode(doc, "groups");
            // The combo model is replaced only when the groups node has children; otherwise the
            // previous items stay.
            if(groupsNode != null && groupsNode.hasChildNodes())
                groups.setModel(ClientUtils.buildComboBox(groupsNode, null));
            // pgid falls back to "0" when the attribute is absent. The loop selects the first item
            // whose object prints the same; for example, pgid "3" selects the item holding 3. If
            // nothing matches, the selection stays as it was. Because fl is false here, this
            // selection sends no SetGrContract request.
            String pgid = XMLUtils.getAttributeValue(condel, "pgid", "0");
            for(int i = 0; i < groups.getItemCount(); i++)
            {
                ComboBoxItem item = (ComboBoxItem)groups.getItemAt(i);
                if(pgid.equals(item.getObject().toString()))
                {
                    groups.setSelectedIndex(i);
                    break;
                }
            }

            tableContractParameters.setRowsData(XMLUtils.getNode(doc, "parameters"));
            fl = true;
        }
    }

    /**
     * Sends one type-1 or type-5 value. The contract id is sent both as the contract ID and as the
     * "id" attribute. A value whose class does not fit the type (not a String for 1, not a Boolean
     * for 5) sends nothing. After a send, the table is reloaded whatever the status was.
     */
    private void updateParameter(String action, String pt, String pid, Object value, int row)
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction(action);

        request.setContractID(cid);
        request.setAttribute("id", String.valueOf(cid));
        request.setAttribute("pid", pid);
        if(pt.equals("1") && (value instanceof String))
        {
            request.setAttribute("value", value);
            ClientUtils.checkStatus(this, TransferManager.getDocument(request, this));
            setData();
        } else
        if(pt.equals("5") && (value instanceof Boolean))
        {
            // For example, a ticked checkbox (Boolean true) is sent as "1", and an unticked one as
            // "0".
            request.setAttribute("value", ((Boolean)value).booleanValue() ? "1" : "0");
            ClientUtils.checkStatus(this, TransferManager.getDocument(request, this));
            setData();
        }        
    }

    /**
     * Moves the contract to the selected parameter group, then reloads so the table shows that
     * group's parameters.
     */
    private void groups_itemStateChanged(ItemEvent e)
    {
        // The deselect event of the previous item is ignored, so one change sends one request.
        if(fl && e.getStateChange() == ItemEvent.SELECTED)
        {
            ComboBoxItem item = (ComboBoxItem)groups.getSelectedItem();
            Request request = new Request();
            request.setModule(module);
            request.setAction("SetGrContract");
            request.setAttribute("pgid", item.getObject());
            request.setContractID(cid);
            if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                setData();
        }
    }

    /**
     * Loads the history of one parameter into historyTable. selectedPid and selectedPt change only
     * on success, so after a failed load the clear button still targets the previously loaded
     * parameter.
     */
    private void renewHistoryTable(int pid, int pt)
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("GetParameterHistory");
        request.setAttribute("cid", cid);
        request.setAttribute("pid", pid);
        request.setAttribute("pt", pt);
        Document doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(doc))
        {
            historyTable.updateData(doc);
            selectedPid = pid;
            selectedPt = pt;
        }
    }

    /**
     * A single click in column 2 opens the history card and then loads that row's history. A
     * double click dispatches on the parameter type. Types 1 and 5 reach the default branch,
     * because they are edited in place.
     */
    private void tableContract_mouseClicked(MouseEvent e)
    {
        // Clicks with other buttons are ignored.
        if((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
            return;
        int row = tableContractParameters.getSelectedRow();
        if(e.getClickCount() == 1 && row > -1)
        {
            ContractParameterTableRow tr = (ContractParameterTableRow)tableContractParameters.getValueAt(row, 0);
            int col = tableContractParameters.getSelectedColumn();
            if(col == 2)
            {
                tableLayout.show(tablePanel, "history");
                renewHistoryTable(tr.getParameterID(), tr.getParameterType());
            }
        } else
        if(e.getClickCount() == 2 && row > -1)
        {
            ContractParameterTableRow tr = (ContractParameterTableRow)tableContractParameters.getValueAt(row, 0);
            String pid = String.valueOf(tr.getParameterID());
            // phoneEditor is the last editor assigned by init's deferred task, so a non-null value
            // means all editors exist. Until then only types 6 and 8 go on, because they use their
            // own dialogs.
            if(phoneEditor == null && tr.getParameterType() != 6 && tr.getParameterType() != 8)
                return;
            switch(tr.getParameterType())
            {
            case 2:
                addressEditor.setID(pid);
                editorLayout.show(editorPanel, "address");
                editorContainerSetVisible(true);
                addressEditor.setData();
                break;

            case 3:
                emailEditor.setID(pid);
                editorLayout.show(editorPanel, "email");
                editorContainerSetVisible(true);
                emailEditor.setData();
                break;

            case 4:
                serviceEditor.setID(pid);
                editorLayout.show(editorPanel, "service");
                editorContainerSetVisible(true);
                serviceEditor.setData();
                break;

            case 6:
                // If the stored text does not parse as dd.MM.yyyy, the exception is swallowed and
                // the calendar opens at the current date.
                String dateStr = (String)tr.getValue();
                DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                Calendar dt = new GregorianCalendar();
                try
                {
                    dt.setTime(format.parse(dateStr));
                }
                catch(Exception exception) { }
                CalendarDialog calendar = new CalendarDialog(getParentFrame());
                calendar.setCalendar(dt);
                calendar.setModal(true);
                calendar.setVisible(true);
                Calendar time = calendar.getCalendar();
                // If the dialog returns no calendar, an empty value is sent. Otherwise the date is
                // formatted as two-digit day, two-digit month and four-digit year, separated by
                // dots.
                dateStr = time == null ? "" : format.format(time.getTime());
                Request request = new Request();
                request.setModule(module);
                request.setAction("UpdateParameterType6");
                request.setAttribute("cid", cid);
                request.setAttribute("pid", String.valueOf(tr.getParameterID()));
                request.setAttribute("value", dateStr);
                if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                    setData();
                // The tree event is published even when the status check fails.
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                
                break;

            case 7:
                listEditor.setID(pid);
                listEditor.setData();
                editorLayout.show(editorPanel, "list");
                editorContainerSetVisible(true);
                break;

            case 8:
                // The contract-selection dialog is built with the current contract id. Only an
                // "ok" result sends the first selected entry as the value. The dialog is disposed
                // on every path.
                DialogContractSelect dialog = new DialogContractSelect(parentFrame, true, true, String.valueOf(cid));
                if("ok".equals(dialog.showDialog()))
                {
                    String sel[] = dialog.getSelected();
                    Request request1 = new Request();
                    request1.setModule(module);
                    request1.setAction("UpdateParameterType8");
                    request1.setAttribute("cid", cid);
                    request1.setAttribute("pid", String.valueOf(tr.getParameterID()));
                    request1.setAttribute("value", sel[0]);
                    if(ClientUtils.checkStatus(this, TransferManager.getDocument(request1, this)))
                        setData();
                    EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                }
                dialog.dispose();
                break;

            case 9:
                phoneEditor.setID(pid);
                editorLayout.show(editorPanel, "phone");
                editorContainerSetVisible(true);
                phoneEditor.setData();
                break;

            default:
                break;
            }
        }
    }

    /**
     * updateData reports whether the editor saved its data. Only on true is the editor hidden and
     * the table reloaded; on false the editor stays open for correction.
     */
    private void ok(ParameterEditor comp)
    {
        if(comp.updateData())
        {
            editorContainerSetVisible(false);
            setData();
        }
    }

    /**
     * "reset" and "ok" act on the first visible child of editorPanel. Under CardLayout that is the
     * card currently shown. "reset" reloads it as a BGPanel, and "ok" saves it as a
     * ParameterEditor.
     */
    private void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if("reset".equals(actionCommand))
        {
            for(int i = 0; i < editorPanel.getComponentCount(); i++)
            {
                Component comp = editorPanel.getComponent(i);
                if(comp.isVisible())
                {
                    ((BGPanel)comp).setData();
                    return;
                }
            }

        } else
        if("ok".equals(actionCommand))
        {
            for(int i = 0; i < editorPanel.getComponentCount(); i++)
            {
                Component comp = editorPanel.getComponent(i);
                if(comp.isVisible())
                {
                    ok((ParameterEditor)comp);
                    return;
                }
            }

        } else
        if("cancel".equals(actionCommand))
            editorContainerSetVisible(false);
        else
        if("help".equals(actionCommand))
            openHelp(ContractSubPanel_Parameters.class.getName());
    }

    /**
     * The OK button is re-enabled on every show or hide. The same button is handed to the address
     * editor through setOkButton.
     */
    private void editorContainerSetVisible(boolean visible)
    {
        bGControlPanel_02.getButtonOK().setEnabled(true);
        editorContainer.setVisible(visible);
    }

    /**
     * @deprecated Method init is deprecated
     */
    @Override
    @Deprecated
    public void init(JFrame frame, String module, int mid)
    {
        throw new UnsupportedOperationException("Use init( JFrame frame, final String module, final int mid, final int cid )");
    }

    /**
     * Sets the frame, module, mid and contract id at once. It then defers building the editor
     * cards and their button panel.
     */
    public void init(JFrame frame, final String module, final int mid, final int cid)
    {
        super.init(frame, module, mid);
        super.setContractId(cid);
        // A separate thread at priority 4, one below Thread.NORM_PRIORITY, waits 100 ms and then
        // has the editor cards and their button panel built on the event dispatch thread. The
        // editor fields and bGControlPanel_02 stay null until they have been built.
        final Thread initLoader = new Thread() {

            public void run()
            {
                try
                {
                    sleep(100L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                editorPanel.setLayout(editorLayout);
                editorPanel.setBorder(new BGTitleBorder(" Редактор "));
                editorContainer.setLayout(new GridBagLayout());
                bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();
                bGControlPanel_02.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e)
                    {
                        bGControlPanel_02_actionPerformed(e);
                    }

                });
                editorContainer.add(editorPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                editorContainer.add(bGControlPanel_02, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
                AddressEditor editor = new AddressEditor();
                addressEditor = editor;
                editorPanel.add(editor, "address");
                EmailEditor editor1 = new EmailEditor();
                emailEditor = editor1;
                editorPanel.add(editor1, "email");
                ServiceEditor editor2 = new ServiceEditor();
                serviceEditor = editor2;
                editorPanel.add(editor2, "service");
                ListParamEditor editor3 = new ListParamEditor();
                listEditor = editor3;
                editorPanel.add(editor3, "list");
                PhoneEditor editor4 = new PhoneEditor();
                phoneEditor = editor4;
                editorPanel.add(editor4, "phone");
                // Each editor gets the cid passed to this init. A later setContractId on the panel
                // only updates the panel itself, not the editors.
                addressEditor.setContractId(cid);
                emailEditor.setContractId(cid);
                serviceEditor.setContractId(cid);
                listEditor.setContractId(cid);
                phoneEditor.setContractId(cid);
                addressEditor.setOkButton(bGControlPanel_02.getButtonOK());
                // The list editor can confirm on its own by firing an "ok" property change. That
                // runs the same ok path as the OK button.
                listEditor.addPropertyChangeListener(new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent event)
                    {
                        if("ok".equals(event.getPropertyName()))
                            ok(listEditor);
                    }

                });
                addressEditor.initAsync(parentFrame, module, mid);
                emailEditor.initAsync(parentFrame, module, mid);
                serviceEditor.initAsync(parentFrame, module, mid);
                listEditor.initAsync(parentFrame, module, mid);
                phoneEditor.initAsync(parentFrame, module, mid);
                    }
                });
            }

        };
        initLoader.setPriority(4);
        // The loader thread is started from a task queued on the event dispatch thread, so it
        // starts only after events already in the queue.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                initLoader.start();
            }
        });
    }

    /**
     * Only delegates to super; the editors keep the contract id they received in init.
     */
    @Override
    public void setContractId(int cid)
    {
        super.setContractId(cid);
    }


}
