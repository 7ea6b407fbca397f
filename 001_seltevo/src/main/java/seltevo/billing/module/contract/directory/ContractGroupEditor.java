package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ContractGroupEditor extends BGPanel {

    /**
     * Code of the row last loaded by editItem, and null until then; it is sent as the "id"
     * attribute when OK is pressed.
     */
    private String id = null;
    /**
     * The two radio buttons carry the action commands "1" and "0", which the OK handler reads
     * through buttonGroup1 as the "enable" value.
     */
    private JRadioButton jRadioButton1 = new JRadioButton();
    private JRadioButton jRadioButton2 = new JRadioButton();
    private ButtonGroup buttonGroup1 = new ButtonGroup();
    private JTextField title = new JTextField();
    private BGTable table = new BGTable();
    private JLabel jLabel2 = new JLabel();
    /**
     * Editor section: hidden at start, shown by editItem, and hidden again by OK or cancel.
     */
    private JPanel jPanel1 = new JPanel();

    public ContractGroupEditor() {
        try {
            // If layout setup throws, the trace is printed and construction goes on with a partly
            // built panel.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        table.setHeader("seltevo.billing.module.contract.directory.setup", "0");
    }

    //Component initialization
    private void jbInit() throws Exception {

        JPanel jPanel2 = new JPanel();
        JPanel jPanel3 = new JPanel();
        JLabel jLabel1 = new JLabel();

        this.setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());
        jPanel1.setBorder(new BGTitleBorder(" Редактор "));
        jPanel2.setLayout(new GridBagLayout());
        jLabel1.setText("Наименование группы");

        title.setText("");
        JScrollPane jScrollPane1 = new JScrollPane();
        jPanel3.setLayout(new GridBagLayout());
        jPanel3.setBorder(new BGTitleBorder(" Группы договоров "));

        BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();
        bGControlPanel_02.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_02_actionPerformed(e);
            }
        });
        jRadioButton1.setActionCommand("1");
        // Starting with "yes" selected means buttonGroup1 always has a selection for the OK
        // handler to read.
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("да");
        jRadioButton2.setActionCommand("0");
        jRadioButton2.setText("нет");
        jLabel2.setVerifyInputWhenFocusTarget(true);
        jLabel2.setText("Группа используется: ");
        jPanel1.setVisible(false);
        table.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                table_mouseClicked(e);
            }
        });
        // The editor goes in grid row 2 with weighty 0, and the table section goes in row 0 with
        // weighty 1.0, so extra height goes to the table.
        this.add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel1.add(bGControlPanel_02,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(15, 10, 5, 10), 0, 0));
        jPanel1.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(title, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        jPanel2.add(jLabel1, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
        this.add(jPanel3,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        jPanel3.add(jScrollPane1,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 5, 5), 0, 0));
        jScrollPane1.getViewport().add(table, null);
        jPanel2.add(jRadioButton1, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(jRadioButton2, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        jPanel2.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        // Grouping makes the two buttons exclusive, so exactly one value is sent as "enable".
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);

        // Добавить кнопку удаления у договоров.
        JMenuItem addItem = new JMenuItem("Удалить у договоров");
        addItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteItem();
            }
        });
        table.getPopupMenu().add(addItem);

        // Вывод диалогового окна с кодом выбранного значения по Ctrl+I.
        table.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0
                        && e.getKeyCode() == KeyEvent.VK_I) {
                    int pos = table.getSelectedRow();
                    // getSelectedRow is -1 when nothing is selected; in that case no dialog is
                    // shown.
                    if (pos >= 0) {
                        JOptionPane.showMessageDialog(ContractGroupEditor.this, "Код = " + table.getModel().getValueAt(pos, 0),
                                "Код значения", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * The table is replaced only when checkStatus accepts the reply; otherwise the old rows stay.
     */
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetContractGroupList");

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
            setDocument(doc);
    }

    public void setDocument(Document doc) {
        // Takes the first "table" element found anywhere in the reply.
        table.updateData(XMLUtils.selectNode(doc, "//table"));
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();

        // New and delete commands that arrive here only show an error; the popup's delete item
        // calls deleteItem directly instead.
        if ("newItem".equals(actionCommand) || ("deleteItem".equals(actionCommand)))
            JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
        else if ("editItem".equals(actionCommand))
            editItem();
        else if ("refresh".equals(actionCommand))
            setData();

    }

    private void bGControlPanel_02_actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();

        if ("ok".equals(actionCommand)) {
            // A blank or whitespace-only name stops here before any request is sent, and the
            // editor stays open.
            if (title.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, "Введите наименование", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateContractGroup");
            request.setAttribute("id", id);
            request.setAttribute("title", title.getText().trim());
            request.setAttribute("enable", buttonGroup1.getSelection().getActionCommand());
            // The reload and the tree event happen only after the server accepts the update; the
            // event carries the inherited mid and cid.
            if (ClientUtils.checkStatus(this, getDocument(request))) {
                setData();
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
            }

            // Reached after any accepted or rejected update, so the editor closes in both cases.
            jPanel1.setVisible(false);
        } else if ("reset".equals(actionCommand))
            setData();
        else if ("cancel".equals(actionCommand))
            jPanel1.setVisible(false);
        else if ("help".equals(actionCommand))
            openHelp(this.getClass().getName());
    }

    public void editItem() {
        if (table.getSelectionModel().isSelectionEmpty()) {
            JOptionPane.showMessageDialog(this, "Выберите строку для редактирования!", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }

        jPanel1.setVisible(true);
        // With several rows selected, getSelectedRow gives the lowest one. For example, if rows 2
        // and 5 are selected, row 2 is loaded.
        int row_index = table.getSelectedRow();

        title.setText((String) table.getModel().getValueAt(row_index, 2));
        // Column 1 must hold a non-null Boolean for the unboxing below.
        Boolean used = (Boolean) table.getModel().getValueAt(row_index, 1);
        jRadioButton1.setSelected(used.booleanValue());
        jRadioButton2.setSelected(!used.booleanValue());
        // String.valueOf turns the cell into text; for example, an Integer 7 becomes "7".
        id = String.valueOf(table.getModel().getValueAt(row_index, 0));
    }

    private void table_mouseClicked(MouseEvent e) {
        // A single click only selects a row; a second click within the double-click interval opens
        // the editor.
        if (e.getClickCount() == 2)
            editItem();

    }

    public void deleteItem() {
        if (table.getSelectionModel().isSelectionEmpty()) {
            JOptionPane.showMessageDialog(this, "Выберите строку!", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Choosing No or closing the dialog skips the request.
        if (JOptionPane.showConfirmDialog(this, "Группа будет удалена из всех договоров. Удалить?", "Удаление",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {


            StringBuilder sb = new StringBuilder();
            // Each selected group's code is followed by a comma. The trailing comma is cut below. The
            // selection check above ensures the list is never empty.
            for (int row : table.getSelectedRows())
                sb.append(table.getModel().getValueAt(row, 0)).append(",");

            if (sb.length() > 0)
                sb.setLength(sb.length() - 1);

            // This request goes to the "admin" module rather than the panel's module field.
            Request req = new Request();
            req.setModule("admin");
            req.setAction("DeleteContractGroup");
            req.setAttribute("groups", sb.toString());

            ClientUtils.checkStatus(this, getDocument(req));
        }
    }
}
