/*
 * A Swing panel for the menu-hiding restrictions of one user or one group, chosen by the
 * constructor's groups flag and the id given to setUserOrGroupID. setData loads the restriction
 * rows into the table. An inline editor below the table opens from newItem, editItem or a double
 * click, and its OK button sends an update and then reloads the table. isNew and oldValue carry
 * the edit state from startEdit to stopEdit, so an update tells a new entry from a change to an
 * existing menu code. setUserOrGroupID must be called before setData, or every request carries id
 * 0.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class MenuRestrictPanel extends BGPanel
{
    /**
     * The groups flag picks one action from each pair: the Group actions when true, the User
     * actions when false.
     */
    private boolean groups = false;
    private BGTable rTable = new BGTable();
    private JTextField idField = new JTextField();
    private JCheckBox hideBox = new JCheckBox("Скрыть");
    private DialogToolBar dialogToolBar = new DialogToolBar();
    /**
     * uogID is sent as "id" in every request and stays 0 until setUserOrGroupID is called.
     */
    private int uogID = 0;

    public void setUserOrGroupID(int uogID)
    {
        this.uogID = uogID;
    }

    public MenuRestrictPanel(boolean groups)
    {
        this.groups = groups;

        try
        {
            // The table header is set before the layout is built; an exception from either step is
            // only printed, and the panel is left as far as it got.
            rTable.setHeader(rb_name, moduleDoc, "restrict");

            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    private JPanel editorPanel = new JPanel();

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder("Управление скрытием пунктов меню"));
        dialogToolBar.setDefaultButtons(this);

        // These command names match this panel's public newItem, editItem and deleteItem methods.
        dialogToolBar.setToolBar(new String[]
                    { "newItem", "editItem", "deleteItem" });
        add(dialogToolBar,
                  new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(new JScrollPane(rTable),
                  new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // With weighty 0 the editor row keeps its preferred height below the table, which takes
        // all the extra space.
        add(editorPanel,
                    new GridBagConstraints(0, 2, 1, 1, 1, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final JButton okButton = new JButton("ОК");
        final JButton cancelButton = new JButton("Отмена");

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopEdit(true);
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopEdit(false);
            }
        });
        editorPanel.setBorder(new BGTitleBorder("Редактор"));
        editorPanel.setLayout(new GridBagLayout());
        editorPanel.add(new JLabel("Код меню:"),
                        new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ));
        editorPanel.add(idField,
                        new GridBagConstraints( 1, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ));
        editorPanel.add(hideBox,
                        new GridBagConstraints( 2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ));
        editorPanel.add(okButton,
                        new GridBagConstraints( 3, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ));
        editorPanel.add(cancelButton,
                        new GridBagConstraints( 4, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ));
        // The editor stays hidden until startEdit shows it.
        editorPanel.setVisible(false);

        rTable.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Only a double click on a selected row opens the editor; a single click just
                    // selects the row.
                    if (e.getClickCount() == 2
                        && rTable.getSelectedRow() >= 0)
                    {
                        startEdit(rTable.getSelectedRow());
                    }
                }
            });
    }

    public void setData()
    {
        Request request = new Request();

        request.setModule("admin.bgsecure");
        request.setAction(groups ? "GroupMenuRestriction" : "UserMenuRestriction");
        request.setAttribute("id", uogID);

        Document doc = TransferManager.getDocument(request);

        // The table is updated only when the reply passes checkStatus.
        if (ClientUtils.checkStatus(doc))
            rTable.updateData(doc);
    }

    private boolean isNew = false;
    /**
     * oldValue holds the menu code of the row being edited and is sent as old_value next to the
     * possibly changed menu_id; a new entry does not reset it, so it still holds the last edited
     * value.
     */
    private String oldValue = "";

    private void startEdit(int row)
    {
        if (row >= 0)
        {
            // Column 0 holds the menu code, and the cast needs that value to be a String.
            idField.setText((String)rTable.getValueAt(row, 0));
            // The hide box is checked in both branches; the row's current hide state is never read
            // from the table.
            hideBox.setSelected(true);
            oldValue = idField.getText();
        }
        else
        {
            idField.setText("");
            hideBox.setSelected(true);
        }

        // isNew is true only for the -1 that newItem passes.
        isNew = row < 0;

        editorPanel.setVisible(true);
    }

    private void stopEdit(boolean ok)
    {
        if (ok)
        {
            Request request = new Request();

            request.setModule("admin.bgsecure");
            request.setAction((groups
                               ? "UpdateGroupMenuRestriction"
                               : "UpdateUserMenuRestriction"));
            request.setAttribute("id", uogID);
            // The menu code is sent exactly as typed; an empty field is sent as an empty string.
            request.setAttribute("menu_id", idField.getText());
            // The hide and new flags travel as the strings "1" and "0".
            request.setAttribute("hide", hideBox.isSelected() ? "1" : "0");
            request.setAttribute("new", isNew ? "1" : "0");
            request.setAttribute("old_value", oldValue);

            // After every accepted save the table is reloaded, so it shows what the server holds.
            Document doc = TransferManager.getDocument(request);
            // If the status check fails, the method returns early, so the editor stays open with
            // the typed values for a retry or Cancel.
            if (!ClientUtils.checkStatus(doc))
                return;
            setData();
        }

        // Cancel and an accepted OK close the editor; Cancel sends nothing.
        editorPanel.setVisible(false);
    }

    public void newItem()
    {
        // A row of -1 makes startEdit clear the field and mark the entry as new.
        startEdit(-1);
    }

    public void editItem()
    {
        if (rTable.getSelectedRow() >= 0)
            startEdit(rTable.getSelectedRow());
    }

    public void deleteItem()
    {
        int row = rTable.getSelectedRow();

        if (row >= 0)
        {
            Request request = new Request();

            request.setModule("admin.bgsecure");
            request.setAction(groups ? "DeleteGroupMenuRestriction" : "DeleteUserMenuRestriction");
            request.setAttribute("id", uogID);
            // The restriction to delete is identified by the menu code in column 0, not by the row
            // index.
            request.setAttribute("value", (String)rTable.getValueAt(row, 0));

            // The reply is not checked, and the table is reloaded either way so it shows whatever
            // the server now holds.
            TransferManager.getDocument(request);
            setData();
        }
    }
}
