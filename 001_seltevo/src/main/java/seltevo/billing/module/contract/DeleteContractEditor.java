/*
 * A settings panel for rules that decide when contracts get deleted, with one set of rules by time
 * and one by sum, each shown in its own table. A combo box picks the rule type (1 or 2). That
 * number chooses the table in the scroll pane, the table a toolbar action works on, and the type
 * given to the embedded RuleEditor. setData loads both tables and the editor's group list from the
 * server. New and edit open the editor panel and lock the combo box until OK or Cancel closes it
 * again. updateData uploads the rows of both tables back to the server.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Редактор правил условий удаления договоров
 *
 */
public class DeleteContractEditor extends BGPanel implements ActionListener {
    /**
     * Restore/OK/Cancel buttons under the rule editor; bGControlPanel_02_actionPerformed handles
     * their "reset", "ok" and "cancel" commands.
     */
    private BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();

    /**
     * Each item's position plus one is used as the rule type: index 0 ("по времени") is type 1 and
     * index 1 ("по сумме") is type 2.
     */
    private JComboBox servicesBox = new JComboBox();
    /**
     * Model of whichever table selectTableModel last picked; editItem and the restore button read
     * the selected row's data from it.
     */
    private DefaultTableModel model = new DefaultTableModel();
    private BGTable tableDeleteTime = new BGTable();
    private BGTable tableDeleteMoney = new BGTable();
    /**
     * Editor for one rule; it sits in editorPanel, which stays hidden while no rule is being
     * edited.
     */
    private RuleEditor serviceConditionEditor = new RuleEditor();
    /**
     * True while the editor holds a new rule, so restore clears the form rather than reloading a
     * row.
     */
    private boolean newRule = false;
    private JPanel topPanel = new JPanel();
    private JPanel editorPanel = new JPanel();
    private DialogToolBar dialogToolBar = new DialogToolBar();
    private JScrollPane jScrollPane = new JScrollPane();

    /**
     * Конструктор
     */
    public DeleteContractEditor() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toolbar buttons send their action commands to this panel, and actionPerformed
        // dispatches them by name.
        dialogToolBar.setDefaultButtons(this);
        dialogToolBar.setOrientation(SwingConstants.HORIZONTAL);
        dialogToolBar.setToolBar(new String[] {"newItem", "copyItem", "editItem", "deleteItem", "separator", "refresh",
                "separator"});
        // The order in which items are added sets the index to type mapping, so it must match the
        // order of the two tables.
        servicesBox.addItem(new ComboBoxItem("1", "по времени"));
        servicesBox.addItem(new ComboBoxItem("2", "по сумме"));
        servicesBox.setEnabled(true);
        // Each table gets its columns from the module description; the upload in updateData
        // expects columns 0 to 4 in both.
        tableDeleteTime.setHeader(rb_name, moduleDoc, "rule_delete_time");
        tableDeleteMoney.setHeader(rb_name, moduleDoc, "rule_delete_money");
        // Hidden until newItem or editItem opens a rule.
        editorPanel.setVisible(false);
    }

    /**
     * Builds the layout: toolbar, label and type filter in one row, the table scroll pane under
     * it, and the hidden editor panel below everything.
     */
    private void jbInit() throws Exception {
        this.setSize(500, 400);
        this.setLayout(new GridBagLayout());
        JPanel jPanel4 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JPanel jPanel7 = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        jLabel1.setText("Фильтр по типу:");
        jPanel4.setLayout(new GridBagLayout());
        editorPanel.setLayout(new GridBagLayout());
        jPanel7.setLayout(new GridBagLayout());
        bGControlPanel_02.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_02_actionPerformed(e);
            }
        });
        // A JComboBox sends ItemEvents for both deselection and selection, so this runs twice per
        // change; each run clears the viewport first, so one table stays shown.
        servicesBox.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                servicesBox_itemStateChanged(e);
            }
        });
        // Both tables share one handler, which opens the editor on a left double-click.
        tableDeleteTime.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                tableContract_mouseClicked(e);
            }
        });
        tableDeleteMoney.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                tableContract_mouseClicked(e);
            }
        });
        topPanel.add(jPanel7, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        editorPanel.add(serviceConditionEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        editorPanel.add(bGControlPanel_02, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        jPanel7.add(dialogToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        jPanel7.add(jLabel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 50, 0, 0), 15, 0));
        jPanel7.add(servicesBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));
        jPanel4.add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel4, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel4.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        topPanel.add(jScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // The time table is shown at start, matching the combo box's first item.
        jScrollPane.setViewportView(tableDeleteTime);
    }

    /**
     * Заполнение таблицы и списков полученными данными
     */
    @Override
    public void setData() {
        // Three requests run in turn, and each result is applied only if checkStatus accepts it,
        // so a failed request leaves its table or list as it was while the rest still load.
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetRuleTime");
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            setDocument(doc, 1);
        }

        request = new Request();
        request.setModule(module);
        request.setAction("GetRuleMoney");
        doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            setDocument(doc, 2);
        }

        request = new Request();
        request.setModule(module);
        request.setAction("ListGroups");
        doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildList(serviceConditionEditor.getGroupList(), XMLUtils.getNode(doc, "groups"));
        }
    }

    /**
     * Заполнение строк таблицы
     *
     * @param doc  XML-документ
     * @param type тип документа
     */
    public void setDocument(Document doc, int type) {
        // Type 1 fills the time table and type 2 the sum table; any other value changes nothing.
        if (type == 1) {
            tableDeleteTime.updateData(XMLUtils.getNode(doc, "table"));
        } else if (type == 2) {
            tableDeleteMoney.updateData(XMLUtils.getNode(doc, "table"));
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Commands this panel does not handle, such as "refresh", fall through without effect.
        if ("newItem".equals(actionCommand)) {
            newItem();
        } else if ("copyItem".equals(actionCommand)) {
            copyItem();
        } else if ("editItem".equals(actionCommand)) {
            editItem();
        } else if ("deleteItem".equals(actionCommand)) {
            deleteItem();
        }
    }

    private void tableContract_mouseClicked(MouseEvent e) {
        // Clicks without the left button are ignored, so only a left double-click opens editing.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        if (e.getClickCount() == 2) {
            editItem();
        }
    }

    /**
     * Вызов редактора правил для добавления нового правила
     */
    @Override
    public void newItem() {
        // For example, with "по сумме" selected the index is 1 and the new rule is opened as type
        // 2.
        int type = servicesBox.getSelectedIndex() + 1;
        serviceConditionEditor.init("new", type);
        serviceConditionEditor.refresh();
        serviceConditionEditor.setVisible(true);
        // The combo box is locked below while the editor is open, so the type and model cannot
        // change until OK or Cancel.
        newRule = true;
        editorPanel.setVisible(true);
        servicesBox.setEnabled(false);
    }

    /**
     * Вызов редактора правил для редактирования выбранного правила
     */
    @Override
    public void editItem() {
        // Points model at the visible table before the selected row is read from it.
        selectTableModel();
        int type = servicesBox.getSelectedIndex() + 1;
        int selRow = -1;
        String id = null;
        if (type == 1) {
            selRow = tableDeleteTime.getSelectedRow();
            id = ClientUtils.getRowID(this, tableDeleteTime, "Выберите правило для редактирования");
        } else if (type == 2) {
            selRow = tableDeleteMoney.getSelectedRow();
            id = ClientUtils.getRowID(this, tableDeleteMoney, "Выберите правило для редактирования");
        }
        if (id == null) {
            return;
        }

        // The row's data vector is passed to the editor as it is, and its first column serves as
        // the rule id for init.
        Vector<?> row = ((Vector<?>) model.getDataVector().get(selRow));
        serviceConditionEditor.init((String) row.get(0), type);
        serviceConditionEditor.edit(type, row);
        serviceConditionEditor.setVisible(true);
        newRule = false;
        editorPanel.setVisible(true);
        servicesBox.setEnabled(false);
    }

    /**
     * Удаление выбранного правила
     */
    @Override
    public void deleteItem() {
        String tcid = null;
        // If the table has no row to delete, getRowID gives null and the method returns before any
        // dialog.
        int type = servicesBox.getSelectedIndex() + 1;
        int selRow = -1;
        if (type == 1) {
            selRow = tableDeleteTime.getSelectedRow();
            tcid = ClientUtils.getRowID(this, tableDeleteTime, "Выберите правило для удаления");
            if (tcid == null) {
                return;
            }
        } else if (type == 2) {
            selRow = tableDeleteMoney.getSelectedRow();
            tcid = ClientUtils.getRowID(this, tableDeleteMoney, "Выберите правило для удаления");
            if (tcid == null) {
                return;
            }
        }
        // Nothing is sent unless a row is selected and the user confirms.
        if (selRow != -1 && JOptionPane.showConfirmDialog(parentFrame, "Удалить правило?", "Удаление правила",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request request = new Request();
            request.setModule(module);
            if (type == 1) {
                request.setAction("DeleteRuleTime");
            } else {
                request.setAction("DeleteRuleMoney");
            }
            request.setAttribute("id", tcid);
            // The id from the row is sent with the delete action for the current type:
            // DeleteRuleTime for type 1, DeleteRuleMoney otherwise.
            getDocument(request);

            // перезагружаем список
            setData();
        }
        selRow = -1;
        // Only the rule editor is hidden, not editorPanel, and the combo box stays as it was.
        serviceConditionEditor.setVisible(false);
    }

    private void servicesBox_itemStateChanged(ItemEvent e) {
        selectTableModel();
        // The viewport's view is replaced, so only the table for the chosen type stays visible.
        jScrollPane.getViewport().removeAll();
        int type = servicesBox.getSelectedIndex() + 1;
        if (type == 1) {
            jScrollPane.getViewport().add(tableDeleteTime, null);
        } else if (type == 2) {
            jScrollPane.getViewport().add(tableDeleteMoney, null);
        }
    }

    /**
     * Same type mapping as elsewhere; with neither type the previous model stays.
     */
    private void selectTableModel() {
        int type = servicesBox.getSelectedIndex() + 1;
        if (type == 1) {
            model = (DefaultTableModel) tableDeleteTime.getModel();
        } else if (type == 2) {
            model = (DefaultTableModel) tableDeleteMoney.getModel();
        }
    }

    private void bGControlPanel_02_actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Restore puts the form back: a new rule is cleared again, and an edited rule is filled
        // from its table row once more.
        if ("reset".equals(actionCommand)) {
            int type = servicesBox.getSelectedIndex() + 1;
            int selRow = -1;
            if (type == 1) {
                selRow = tableDeleteTime.getSelectedRow();
            } else {
                selRow = tableDeleteMoney.getSelectedRow();
            }
            if (newRule) {
                serviceConditionEditor.init("new", type);
                serviceConditionEditor.refresh();
            } else {
                // Uses the model that editItem picked; the combo box was locked since then, so it
                // still belongs to the visible table.
                serviceConditionEditor.edit(type, model.getDataVector().get(selRow));
            }
        } else if ("ok".equals(actionCommand)) {
            int type = servicesBox.getSelectedIndex() + 1;
            // The editor saves the rule with the type as a string; only if that reports success
            // are the tables reloaded.
            if (serviceConditionEditor.okButtonClick(Integer.toString(type))) {
                setData();
            }
            // The editor closes and the filter unlocks whether or not the save worked.
            editorPanel.setVisible(false);
            servicesBox.setEnabled(true);
        } else if ("cancel".equals(actionCommand)) {
            servicesBox.setEnabled(true);
            editorPanel.setVisible(false);
        }
    }

    /**
     * Загрузка данных из таблицы на сервер
     *
     * @return true, если все запросы выполнены успешно
     */
    public boolean updateData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("DeleteContractRule");
        // All rules are cleared first, then every row of both tables is sent again. The server
        // should then hold exactly what the tables show. The first failed request stops the
        // upload and false is returned.
        if (!ClientUtils.checkStatus(this, getDocument(request))) {
            return false;
        }

        StringTokenizer st;
        // In both tables, column 0 is the name, 1 the date range, 2 the comment, and 3 and 4 the
        // two parameters.
        DefaultTableModel model = (DefaultTableModel) tableDeleteTime.getModel();
        for (int i = 0; i < tableDeleteTime.getRowCount(); i++) {
            request = new Request();
            request.setModule(module);
            request.setAction("UpdateDeleteContract");
            request.setAttribute("type", "1");
            Vector<?> row = ((Vector<?>) model.getDataVector().get(i));
            request.setAttribute("name", row.get(0).toString().trim());
            request.setAttribute("param1", row.get(3));
            request.setAttribute("param2", row.get(4));
            // The period text is split at "-": a cell "x - y" gives date1 "x" and date2 "y" after
            // trimming.
            st = new StringTokenizer(row.get(1).toString(), "-");
            request.setAttribute("date1", st.nextToken().toString().trim());
            request.setAttribute("date2", st.nextToken().toString().trim());
            request.setAttribute("comment", row.get(2).toString().trim());
            if (!ClientUtils.checkStatus(this, getDocument(request))) {
                return false;
            }
        }
        // The sum rows go out the same way with type "2", and their parameters are sent as
        // strings.
        model = (DefaultTableModel) tableDeleteMoney.getModel();
        for (int i = 0; i < tableDeleteMoney.getRowCount(); i++) {
            request = new Request();
            request.setModule(module);
            request.setAction("UpdateDeleteContract");
            request.setAttribute("type", "2");
            Vector<?> row = ((Vector<?>) model.getDataVector().get(i));
            request.setAttribute("name", row.get(0).toString().trim());
            request.setAttribute("param1", row.get(3).toString());
            request.setAttribute("param2", row.get(4).toString());
            st = new StringTokenizer(row.get(1).toString(), "-");
            request.setAttribute("date1", st.nextToken().toString().trim());
            request.setAttribute("date2", st.nextToken().toString().trim());
            request.setAttribute("comment", row.get(2).toString().trim());
            if (!ClientUtils.checkStatus(this, getDocument(request))) {
                return false;
            }
        }
        return true;
    }
}
