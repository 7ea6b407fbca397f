/*
 * Directory editor for object parameters: a table lists every parameter from ParamTable, and an
 * inline editor below it, hidden until used, creates or changes one parameter. The inherited id
 * field carries the edit target, with "0" for a new parameter. newItem and editItem set it, and
 * startEdit then clears the form or loads the parameter with ParamGet. Saving sends ParamUpdate
 * with that id and reloads the table, and deleting asks for confirmation, sends ParamDelete and
 * reloads as well. A double click on a row acts like editItem.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ObjectParamDirectory extends BGPanel
{
    private BGTable table = new BGTable();
    private JPanel editor = new JPanel(new GridBagLayout());

    private BGTextField title_TF = new BGTextField();
    private BGComboBox type_CB = new BGComboBox();
    private JTextArea comment = new JTextArea();
    private JCheckBox history = new JCheckBox();

    public ObjectParamDirectory()
    {
        jbInit();
        table.setHeader(rb_name, moduleDoc, "object_param");
        ClientUtils.addShowCodeListener(table);
        // The editor stays hidden until newItem or editItem opens it.
        editor.setVisible(false);
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());
        this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // The editor shares vertical weight with the table, so when shown they split the height;
        // while it is hidden, GridBagLayout gives it no space.
        this.add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        editor.setBorder(new BGTitleBorder(" Редактор "));
        editor.setLayout(new GridBagLayout());

        history.setText("история");

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(new JLabel("Тип:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(type_CB, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(new JLabel("Название:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(title_TF, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(history, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        JPanel panelComment = new JPanel();
        panelComment.setBorder(new TitledBorder("Комментарий"));
        panelComment.setLayout(new GridBagLayout());

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBar(new JScrollBar());
        scrollPane.setViewportView(comment);
        panelComment.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        editor.add(panel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        // The comment area spans rows 1 and 2 and is the editor's only child with weights, so it
        // takes all the extra space above the OK/Cancel panel in row 3.
        editor.add(panelComment, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        type_CB.setMinimumSize(new Dimension(150, 24));
        type_CB.setPreferredSize(new Dimension(150, 24));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editor.add(okCancel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any action command other than "ok" closes the editor without saving.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A single click only selects the row; a double click opens it in the editor.
                if (e.getClickCount() == 2)
                    editItem();
            }
        });

        // Order matters: startEdit selects index 0 for a new parameter, so the first item, id 1,
        // is the default type.
        type_CB.addItem(new ComboBoxItem("1", "текст"));
        type_CB.addItem(new ComboBoxItem("2", "список"));
        type_CB.addItem(new ComboBoxItem("3", "дата"));
        type_CB.addItem(new ComboBoxItem("4", "адрес"));
        type_CB.addItem(new ComboBoxItem("5", "флаг"));
    }

    /**
     * stopEdit(false) just hides the editor; the form keeps its values until startEdit resets or
     * reloads them.
     */
    private void stopEdit(boolean save)
    {
        if (save)
        {
            String title = title_TF.getText();
            // A blank title shows an error and returns with the editor still open and its input
            // kept.
            if (Utils.isBlankString(title))
            {
                JOptionPane.showMessageDialog(this, "Введите название!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request req = new Request();
            req.setModule(module);
            req.setAction("ParamUpdate");
            // id is "0" after newItem or the row id after editItem, so the same ParamUpdate call
            // covers both.
            req.setAttribute("id", id);
            req.setAttribute("title", title);
            // The type is read from the combo even while it is disabled during editing, where it
            // still shows the loaded type.
            req.setAttribute("type", ClientUtils.getIDFromComboBox(type_CB));
            req.setAttribute("comment", comment.getText());
            req.setAttribute("history", history.isSelected());
            // On a failed status the editor stays open, so the input can be corrected and saved
            // again.
            if (ClientUtils.checkStatus(this, getDocument(req)))
            {
                editor.setVisible(false);
                setData();
            }
        }
        else editor.setVisible(false);
    }

    private void startEdit()
    {
        // A new parameter starts with empty fields, the first type and history off.
        if (id.equals("0"))
        {
            title_TF.setText("");
            type_CB.setSelectedIndex(0);
            comment.setText("");
            history.setSelected(false);
        }
        else
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction("ParamGet");
            req.setAttribute("id", id);
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc))
            {
                Element param = XMLUtils.getElement(doc, "param");
                title_TF.setText(param.getAttribute("title"));
                ClientUtils.setComboBoxSelection(type_CB, param.getAttribute("type"));
                comment.setText(param.getAttribute("comment"));
                history.setSelected(Utils.parseBoolean(param.getAttribute("history"), false));
            }
            else
            {
                // editItem has already switched id to the chosen row; hiding the editor keeps the
                // previous form contents from being saved under that id.
                editor.setVisible(false);
                return;
            }
        }
        editor.setVisible(true);
    }

    public void deleteItem()
    {
        // This local id is the table row and shadows the field; this.id below is the editor's
        // current target.
        String id = ClientUtils.getRowID(this, table, "Выберите строку!");
        if (id != null)
        {
            if (JOptionPane.showConfirmDialog(this, "Удалить параметр?", "Удаление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
            {
                Request req = new Request();
                req.setModule(module);
                req.setAction("ParamDelete");
                req.setAttribute("id", id);
                if (ClientUtils.checkStatus(this, getDocument(req)))
                {
                    // The editor is hidden only when it was aimed at the deleted parameter;
                    // editing another parameter carries on.
                    if (id.equals(this.id))
                        editor.setVisible(false);
                    setData();
                }
            }
        }
    }

    public void editItem()
    {
        String rowId = ClientUtils.getRowID(this, table, "Выберите строку!");
        if (rowId != null)
        {
            id = rowId;
            // The type cannot be changed for an existing parameter, only chosen for a new one in
            // newItem.
            type_CB.setEnabled(false);
            startEdit();
        }
    }

    public void newItem()
    {
        id = "0";
        type_CB.setEnabled(true);
        startEdit();
    }

    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ParamTable");
        Document doc = getDocument(request);
        // On a failed status the table keeps its previous rows.
        if (ClientUtils.checkStatus(this, doc))
            table.updateData(XMLUtils.getElement(doc, "table"));
    }
}
