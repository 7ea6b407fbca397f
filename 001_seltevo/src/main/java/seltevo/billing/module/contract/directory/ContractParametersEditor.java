/*
 * Lets an administrator keep the list of contract parameters: a "ContractParameters" request fills
 * the table, and the user can create, edit, delete and reorder entries. Each change goes out as
 * its own request, and the table is reloaded after each one that succeeds. Create and edit share
 * one hidden editor panel below the table. The id field records which of the two is in progress,
 * and the OK handler reads it when it builds the update request. Toolbar commands arrive through
 * actionPerformed, while the editor's buttons and a double click on the table reach private
 * handlers wired in jbInit.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGButton;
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
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Panel with the parameter table on top and the editor below; the editor starts hidden and is
 * shown only by newItem or by editing a selected row.
 */
public class ContractParametersEditor
    extends BGPanel
{
    /**
     * Either "new" (the editor is creating a parameter) or the row id taken from the table by
     * edit; it is sent as the "id" attribute of the editor's OK request.
     */
    private String id = null;

    private BGButton downButton = new BGButton();
    private BGButton upButton = new BGButton();
    /**
     * Holds ComboBoxItem type codes "0" to "9", where "0" is a prompt that the OK handler refuses;
     * the box is enabled only when creating, since the type of an existing parameter is shown but
     * never sent.
     */
    private JComboBox typeParameter = new JComboBox();
    private BGTextField title = new BGTextField();
    /**
     * Sent as the "history" attribute and filled from the "history" attribute of the loaded
     * parameter.
     */
    private JCheckBox history = new JCheckBox();
    private BGTable table = new BGTable();
    /**
     * Hidden until newItem or editItem, and hidden again after OK, cancel or a confirmed delete.
     */
    private JPanel editorPanel = new JPanel(new GridBagLayout());

    public ContractParametersEditor()
    {
        super();
        try
        {
            // If building the layout throws, the trace is printed and construction goes on with
            // whatever was built.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Hidden here so only the table shows until the user starts a create or an edit.
        editorPanel.setVisible(false);

        // Index 0 is the prompt item; newItem and editItem both select it first, so no type from
        // an earlier edit is left showing.
        typeParameter.addItem(new ComboBoxItem("0", "Выберите тип поля"));
        typeParameter.addItem(new ComboBoxItem("1", "Текст. поле"));
        typeParameter.addItem(new ComboBoxItem("2", "Адрес"));
        typeParameter.addItem(new ComboBoxItem("3", "Электронный адрес"));
        typeParameter.addItem(new ComboBoxItem("4", "Обслуживание договора"));
        typeParameter.addItem(new ComboBoxItem("5", "Флаг"));
        typeParameter.addItem(new ComboBoxItem("6", "Дата"));
        typeParameter.addItem(new ComboBoxItem("7", "Список"));
        typeParameter.addItem(new ComboBoxItem("8", "Договор"));
        typeParameter.addItem(new ComboBoxItem("9", "Телефон"));

        // Configures the table header from the inherited rb_name and moduleDoc under the
        // "contract_parameters" key.
        table.setHeader(rb_name, moduleDoc, "contract_parameters");
    }

    /**
     * Builds the parameters panel (move buttons above a scrolling table) and the editor panel
     * (type, title and history fields above the OK, cancel, restore and help buttons), then stacks
     * both in this panel.
     */
    private void jbInit()
        throws Exception
    {
        JPanel topEditorPanel = new JPanel(new GridBagLayout());
        JPanel parametersPanel = new JPanel(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        parametersPanel.setBorder(new BGTitleBorder(" Параметры  "));

        history.setText("история");

        BGButtonPanelRestoreOkCancelHelp okCancelRestorePanel = new BGButtonPanelRestoreOkCancelHelp();

        // All editor buttons reach one handler, which tells them apart by action command: "ok",
        // "reset", "cancel" or "help".
        okCancelRestorePanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bGControlPanel_02_actionPerformed(e);
            }
        });

        // Only a double click opens the editor; single clicks just select.
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                table_mouseClicked(e);
            }
        });

        upButton.setIcon(ClientUtils.getIcon("item_up"));
        upButton.setMargin(new Insets(2, 2, 2, 2));
        upButton.setText("");
        upButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                upButton_actionPerformed(e);
            }
        });

        downButton.setIcon(ClientUtils.getIcon("item_down"));
        downButton.setMargin(new Insets(2, 2, 2, 2));
        downButton.setText("");
        downButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                downButton_actionPerformed(e);
            }
        });

        topEditorPanel.add(new JLabel("Тип параметра:"),           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,   GridBagConstraints.NONE,       new Insets(0, 5, 0, 0), 0, 0));
        topEditorPanel.add(typeParameter,                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        topEditorPanel.add(new JLabel("Наименование:"),                     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,   GridBagConstraints.BOTH,       new Insets(0, 10, 0, 0), 0, 0));
        topEditorPanel.add(title,                                  new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,       new Insets(0, 5, 0, 5), 0, 0));
        topEditorPanel.add(history,                               new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,       new Insets(0, 5, 0, 5), 0, 0));

        buttonPanel.add(upButton,               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(downButton,             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        buttonPanel.add(Box.createGlue(),  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The table is placed at gridy 1 and the button row at gridy 0, so the buttons sit above
        // the table despite the order of the add calls.
        parametersPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        parametersPanel.add(buttonPanel,            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        editorPanel.setBorder(new BGTitleBorder(" Редактор "));
        editorPanel.add(topEditorPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,   new Insets(0, 0, 0, 0), 0, 0));
        editorPanel.add(okCancelRestorePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 5, 10), 0, 0));

        setLayout(new GridBagLayout());
        add(parametersPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Weighty 0 keeps the editor at its preferred height, so extra height goes to the
        // parameters panel.
        add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Refills the table only when the status check passes; on failure the table keeps its old
     * rows. Also called after each successful change and on reset or refresh.
     */
    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ContractParameters");
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            setDocument(doc);
        }
    }

    public void setDocument(Document doc)
    {
        // Rows come from the first "table" element found anywhere in the response.
        table.updateData(XMLUtils.selectNode(doc, "//table"));
    }

    /**
     * Dispatches toolbar commands; any other command is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("newItem".equals(actionCommand))
        {
            // "new" makes the OK handler add the "pt" attribute; the fields are cleared so nothing
            // from an earlier edit remains.
            id = "new";
            typeParameter.setSelectedIndex(0);
            typeParameter.setEnabled(true);
            title.setText("");
            history.setSelected(false);
            editorPanel.setVisible(true);
        }
        else if ("editItem".equals(actionCommand))
        {
            editItem();
        }
        else if ("deleteItem".equals(actionCommand))
        {
            deleteItem();
        }
        else if ("refresh".equals(actionCommand))
        {
            setData();
        }
    }

    /**
     * Validates the editor on OK and sends "UpdateContractParameter"; the other commands reload,
     * hide the editor or open help.
     */
    private void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("ok".equals(actionCommand))
        {
            ComboBoxItem item = (ComboBoxItem)typeParameter.getSelectedItem();
            String pt = item == null ? null : (String)item.getObject();

            // A missing selection and the prompt code "0" are both refused; returning here keeps
            // the editor open with its input.
            if (pt == null || "0".equals(pt))
            {
                JOptionPane.showMessageDialog(this, "Выберите тип поля", "Сообщение", JOptionPane.OK_OPTION);
                return;
            }

            // A title of only spaces is refused, and the trimmed text is what gets sent.
            if (title.getText().trim().length() == 0)
            {
                JOptionPane.showMessageDialog(this, "Введите наименование", "Сообщение", JOptionPane.OK_OPTION);
                return;
            }

            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateContractParameter");
            request.setAttribute("id", id);
            request.setAttribute("title", title.getText().trim());
            request.setAttribute("history", history.isSelected());

            // The type goes out only on creation; for example, editing row id "15" sends id, title
            // and history but no pt.
            if ("new".equals(id) && pt != null)
                request.setAttribute("pt", pt);

            if (ClientUtils.checkStatus(this, getDocument(request)))
            {
                setData();
            }

            // Runs whether or not the update succeeded; only the table reload depends on the
            // status.
            editorPanel.setVisible(false);
        }
        else if ("reset".equals(actionCommand))
        {
            // Reloads only the table; the editor fields keep what the user typed.
            setData();
        }
        else if ("cancel".equals(actionCommand))
        {
            editorPanel.setVisible(false);
        }
        else if ("help".equals(actionCommand))
        {
            openHelp(getClass().getName());
        }
    }

    /**
     * Shows the editor with the type locked, records the selected row's id, then loads that
     * parameter's title, type and history. If the request fails, the editor stays open with the
     * prompt type selected and the previous title.
     */
    public void editItem()
    {
        if (!table.getSelectionModel().isSelectionEmpty())
        {
            editorPanel.setVisible(true);
            typeParameter.setSelectedIndex(0);
            typeParameter.setEnabled(false);

            // Stored in the field so that the later OK updates this row.
            id = ClientUtils.getRowID(table);

            Request request = new Request();

            request.setModule(module);
            request.setAction("ContractParameter");
            request.setAttribute("id", id);

            Document doc = getDocument(request);
            if (ClientUtils.checkStatus(this, doc))
            {
                title.setText(XMLUtils.selectText(doc, "//parameter/@title"));
                ClientUtils.setComboBoxSelection(typeParameter, XMLUtils.selectText(doc, "//parameter/@pt"));
                // The box is ticked only when the attribute text is exactly "true".
                history.setSelected(XMLUtils.selectText(doc, "//parameter/@history").equals("true"));
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Выберите строку для редактирования!", "Сообщение", JOptionPane.OK_OPTION);
        }
    }

    /**
     * Deletes the selected row after confirmation, taking the id from column 0 and the name shown
     * in the prompt from column 2.
     */
    public void deleteItem()
    {
        if (!table.getSelectionModel().isSelectionEmpty())
        {
            int row_index = table.getSelectedRow();

            // A local id; the field used by the editor is left as it was.
            String id = (String)table.getModel().getValueAt(row_index, 0);

            if (ClientUtils.confirmDelete(this, (String)table.getModel().getValueAt(row_index, 2)))
            {
                Request request = new Request();
                request.setModule(module);
                request.setAction("DeleteContractParameter");
                request.setAttribute("id", id);

                if (ClientUtils.checkStatus(this, getDocument(request)))
                {
                    setData();
                }
            }
            else
            {
                // Declining returns before the editor is hidden, so an open editor stays as it
                // was.
                return;
            }

            // Reached after a confirmed delete, whether or not the request succeeded.
            editorPanel.setVisible(false);
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Выберите строку для удаления!", "Сообщение", JOptionPane.OK_OPTION);
        }
    }

    private void table_mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2)
        {
            editItem();
        }
    }

    private void upButton_actionPerformed(ActionEvent e)
    {
        moveRow(true);
    }

    private void downButton_actionPerformed(ActionEvent e)
    {
        moveRow(false);
    }

    /**
     * Sends "MoveUp" or "MoveDown" with the selected row's id, reloads the table and then moves
     * the selection to follow the row.
     */
    private void moveRow(boolean up)
    {
        if (!table.getSelectionModel().isSelectionEmpty())
        {
            int row_index = table.getSelectedRow();
            // The moved row's id is kept locally, so an open editor's OK still targets its own row.
            String id = (String)table.getModel().getValueAt(row_index, 0);

            Request request = new Request();
            request.setModule(module);
            if (up)
            {
                request.setAction("MoveUp");
            }
            else
            {
                request.setAction("MoveDown");
            }
            request.setAttribute("id", id);
            if (ClientUtils.checkStatus(this, getDocument(request)))
            {
                setData();

                // For example, moving row 3 up selects row 2, while row 0 gets no new selection.
                // Moving row 2 down in a five-row table selects row 3, but row 4, the last row,
                // gets none. The row count is read after the reload.
                if (up && row_index > 0)
                {
                    table.setRowSelectionInterval(row_index - 1, row_index - 1);
                }
                else if (!up)
                {
                    if (row_index < (table.getRowCount() - 1))
                        table.setRowSelectionInterval(row_index + 1, row_index + 1);
                }
            }
        }
        else
        {
            // Also shown for the move buttons when no row is selected.
            JOptionPane.showMessageDialog(this, "Выберите параметр", "Сообщение", JOptionPane.OK_OPTION);
        }
    }

}
