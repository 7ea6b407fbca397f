package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Плоский справочник код/название, таблица справочника выбирается режимом mode.
 */
public class SimpleEditor extends BGPanel
{
    private int mode;
    /**
     * Id of the item being edited, "new" while one is added.
     */
    private String editID = null;
    private JList valueList = new JList();
    private BGControlPanelStringInput editor = new BGControlPanelStringInput();
    /**
     * Actions that save and delete an item; a directory of the address base takes its own.
     */
    protected String updateAction = "UpdateDirectoryItem";
    protected String deleteAction = "DeleteDirectoryItem";

    public SimpleEditor(String title, int mode)
    {
        this.mode = mode;
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(title));
        add(new JScrollPane(valueList), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        editor.setVisible(false);
        editor.setActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
    }

    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("ListDirectory");
        req.setAttribute("mode", mode);
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(valueList, XMLUtils.selectNode(doc, "//directory"));
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        ListItem item = (ListItem)valueList.getSelectedValue();
        if ("newItem".equals(command))
        {
            editID = "new";
            editor.setValue("");
            editor.setVisible(true);
        }
        else if ("refresh".equals(command))
            setData();
        else if (item == null)
            JOptionPane.showMessageDialog(this, "Выберите строку!", "Сообщение", JOptionPane.ERROR_MESSAGE);
        else if ("editItem".equals(command))
        {
            editID = (String)item.getAttribute("id");
            editor.setValue(item.getText());
            editor.setVisible(true);
        }
        else if ("deleteItem".equals(command) && ClientUtils.confirmDelete(this, item.getText()))
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction(deleteAction);
            req.setAttribute("mode", mode);
            req.setAttribute("id", (String)item.getAttribute("id"));
            if (ClientUtils.checkStatus(this, getDocument(req)))
                setData();
        }
    }

    private void save()
    {
        String title = editor.getValue().trim();
        if (title.length() == 0)
        {
            JOptionPane.showMessageDialog(this, "Введите наименование", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Request req = new Request();
        req.setModule(module);
        req.setAction(updateAction);
        req.setAttribute("mode", mode);
        req.setAttribute("id", editID);
        req.setAttribute("title", title);
        if (ClientUtils.checkStatus(this, getDocument(req)))
        {
            editor.setVisible(false);
            setData();
        }
    }
}
