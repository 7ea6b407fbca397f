/*
 * Swing panel for browsing and restoring archived contract files, with two cards on the panel's
 * own CardLayout: a "table" card listing archive files and a "view" card showing one file's text.
 * init loads the archive folders into the folder combo box, and the ">>" filter button calls
 * setData, which sends the selected folder, name mask and period to the server and refills the
 * table. The restore, clone-restore and view buttons each take the file name from column 0 of the
 * selected row plus the selected folder and send one request. After that they either reload the
 * table or switch to the view card, whose close button returns to the table.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class DeleteContractViewer extends BGPanel
{
    CardLayout cardLayout1 = new CardLayout();
    JPanel jPanel8 = new JPanel();
    /**
     * Holds the rows of the ArchiveInfo reply; column 0 must hold the archive file name as a
     * String, because the restore and view handlers cast it.
     */
    BGTable archivesTable = new BGTable();
    BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
    JPanel jPanel9 = new JPanel();
    Component component1 = Box.createHorizontalStrut(8);
    JButton restoreButton = new JButton();
    JPanel filterPanel = new JPanel();
    BGTitleBorder bGTitleBorder5;
    /**
     * Filled by init from the ArchiveFoldersList reply; each item's object is sent as the folder
     * attribute, and a null selection stops setData and both restore handlers.
     */
    JComboBox folder_CB = new JComboBox();
    JTextField nameFilter_TF = new JTextField();
    JButton filterButton = new JButton();
    /**
     * Layout of this panel itself, so show(this, ...) flips between the "table" and "view" cards
     * added in jbInit.
     */
    CardLayout cardLayout2 = new CardLayout();
    JPanel jPanel1 = new JPanel();
    JButton viewButton = new JButton();
    JScrollPane jScrollPane2 = new JScrollPane();
    JPanel jPanel2 = new JPanel();
    JButton closeViewButton = new JButton();
    Component component2 = Box.createHorizontalStrut(8);
    JTextArea archiveContent_TA = new JTextArea();
    JButton restoreCloneButton = new JButton();

    public DeleteContractViewer()
    {
        try
        {
            // If jbInit throws, the trace is printed and construction goes on with a partly built
            // panel.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Sits outside the try, so the table header is set even when jbInit failed.
        archivesTable.setHeader(ClientUtils.getRBName(this), "contract_archive");
    }

    private void jbInit() throws Exception
    {
        this.setLayout(cardLayout2);
        jPanel8.setLayout(new GridBagLayout());
        jPanel9.setLayout(new GridBagLayout());
        restoreButton.setText("Восстановить файл из архива");
        restoreButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                restoreButton_actionPerformed(e);
            }
        });
        bGTitleBorder5 = new BGTitleBorder();
        jPanel1.setLayout(new GridBagLayout());
        viewButton.setText("Просмотр архива");
        viewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                viewButton_actionPerformed(e);
            }
        });
        jPanel2.setLayout(new GridBagLayout());
        closeViewButton.setText("Закрыть");
        closeViewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeViewButton_actionPerformed(e);
            }
        });
        restoreCloneButton.setText("Восстановить клон договора");
        restoreCloneButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                restoreCloneButton_actionPerformed(e);
            }
        });
        // The card names are the keys used by closeViewButton_actionPerformed and
        // viewButton_actionPerformed; CardLayout shows the first card added, so the panel opens on
        // the table.
        this.add(jPanel8, "table");
        this.add(jPanel1, "view");
        // On the view card the text area's scroll pane in row 0 takes all spare height (weighty
        // 1.0), and the button bar sits in row 1 below it.
        jPanel1.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        jPanel1.add(jScrollPane2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));
        jScrollPane2.getViewport().add(archiveContent_TA);
        jPanel2.add(closeViewButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        // The strut has weightx 1.0 and absorbs the spare width, which keeps the close button at
        // the left edge.
        jPanel2.add(component2, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        filterPanel.setLayout(new GridBagLayout());
        bGTitleBorder5.setTitle(" Фильтр ");
        filterPanel.setBorder(bGTitleBorder5);
        JLabel jLabel4 = new JLabel("Папка:");
        filterPanel.add(jLabel4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        filterPanel.add(folder_CB, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        JLabel jLabel5 = new JLabel("Фильтр по имени:");
        filterPanel.add(jLabel5, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        // Only the name field has horizontal weight in the filter row, so it alone widens when the
        // panel grows.
        filterPanel.add(nameFilter_TF, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        JLabel periodLabel = new JLabel("Период:");
        filterPanel.add(periodLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        filterPanel.add(filterButton, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanel8.add(new JScrollPane(archivesTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(jPanel9, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // The strut in column 3 takes the spare width, so the three buttons in columns 0 to 2 stay
        // packed at the left.
        jPanel9.add(component1, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel9.add(restoreButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        jPanel9.add(restoreCloneButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        jPanel9.add(viewButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // The period selector goes in column 6, between the period label in column 4 and the
        // filter button in column 7; GridBagLayout gives the empty column 5 no width.
        filterPanel.add(periodPanel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // The field asks for a width of 63, and the minimum of 4 lets GridBagLayout shrink it when
        // the row cannot fit the preferred sizes.
        nameFilter_TF.setMinimumSize(new Dimension(4, 24));
        nameFilter_TF.setPreferredSize(new Dimension(63, 24));

        filterButton.setText(">>");

        // The same setData is called again by both restore handlers to refresh the list.
        filterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setData();
            }
        });
    }

    /**
     * Builds an ArchiveInfo request from the current filter state and replaces the table rows with
     * the reply's "table" node. With no folder selected nothing is sent and the table keeps its
     * rows. The mask is trimmed, so "  abc " goes out as "abc". The table changes only when
     * checkStatus accepts the reply.
     */
    @Override
    public void setData()
    {
        final ComboBoxItem folderItem = (ComboBoxItem)folder_CB.getSelectedItem();
        String mask = nameFilter_TF.getText().trim();

        if (folderItem != null)
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction("ArchiveInfo");
            req.setAttribute("date1", periodPanel.getDateString1());
            req.setAttribute("date2", periodPanel.getDateString2());
            req.setAttribute("folder", folderItem.getObject());
            req.setAttribute("mask", mask);
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc))
                archivesTable.updateData(XMLUtils.getNode(doc, "table"));
        }
    }

    /**
     * Loads the folder list once, after the base initialisation; the table itself is filled only
     * through setData.
     */
    @Override
    public void init(JFrame frame, String module, int mid)
    {
        super.init(frame, module, mid);
        init();
    }

    private void init()
    {
        Request request = new Request();
        // The folder list always comes from the "contract" module, while every other request here
        // uses the module field.
        request.setModule("contract");
        request.setAction("ArchiveFoldersList");
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            Element foldersEl = XMLUtils.getElement(doc, "folder_list");
            // The combo model is replaced only on an accepted reply; otherwise the combo keeps its
            // previous items, and while it has no selection setData and the restore handlers do
            // nothing.
            folder_CB.setModel(ClientUtils.buildComboBox(foldersEl, ""));
        }
    }

    /**
     * Restores the selected archive file as a contract after a Yes answer. Without a selected
     * folder or a selected row it returns silently, with no dialog.
     */
    public void restoreButton_actionPerformed(ActionEvent e)
    {
        final ComboBoxItem folderItem = (ComboBoxItem)folder_CB.getSelectedItem();
        int pos = archivesTable.getSelectedRow();
        if (folderItem != null && pos >= 0)
        {
            // Closing the dialog or choosing No skips the restore.
            int result = JOptionPane.showConfirmDialog(this,
                    "Восстановить договор?",
                    "Восстановление",
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION)
            {
                String fileName = (String)archivesTable.getValueAt(pos, 0);
                Request req = new Request();
                req.setModule(module);
                req.setAction("ArchiveRestore");
                req.setAttribute("file", fileName);
                req.setAttribute("folder", folderItem.getObject());
                Document doc = getDocument(req);
                if (ClientUtils.checkStatus(this, doc))
                    JOptionPane.showMessageDialog(this,
                            "Договор восстановлен",
                            "Восстановление успешно",
                            JOptionPane.INFORMATION_MESSAGE);
                // The table is queried again whether or not checkStatus accepted the restore
                // reply.
                setData();
            }
        }
    }

    /**
     * Same flow as restoreButton_actionPerformed, but it sends ArchiveRestoreClone; only the
     * action name and the dialog texts differ.
     */
    public void restoreCloneButton_actionPerformed(ActionEvent e)
    {
        final ComboBoxItem folderItem = (ComboBoxItem)folder_CB.getSelectedItem();
        int pos = archivesTable.getSelectedRow();
        if (folderItem != null && pos >= 0)
        {
            int result = JOptionPane.showConfirmDialog(this,
                    "Восстановить клон договора?",
                    "Восстановление",
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION)
            {
                String fileName = (String)archivesTable.getValueAt(pos, 0);
                Request req = new Request();
                req.setModule(module);
                req.setAction("ArchiveRestoreClone");
                req.setAttribute("file", fileName);
                req.setAttribute("folder", folderItem.getObject());
                Document doc = getDocument(req);
                if (ClientUtils.checkStatus(this, doc))
                    JOptionPane.showMessageDialog(this,
                            "Клон договора восстановлен",
                            "Восстановление успешно",
                            JOptionPane.INFORMATION_MESSAGE);
                setData();
            }
        }
    }

    /**
     * Returns to the list card; the text area keeps the last content until the next view replaces
     * it.
     */
    public void closeViewButton_actionPerformed(ActionEvent e)
    {
        cardLayout2.show(this, "table");
    }

    /**
     * Unlike the restore handlers, a missing row selection is reported with an error dialog
     * instead of being ignored.
     */
    public void viewButton_actionPerformed(ActionEvent e)
    {
        final int row = archivesTable.getSelectedRow();
        if (row < 0)
        {
            JOptionPane.showMessageDialog(this,
                    "Выберите строку!",
                    "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        final ComboBoxItem folderItem = (ComboBoxItem)folder_CB.getSelectedItem();
        final String fileName = (String)archivesTable.getValueAt(row, 0);
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetArchiveContent");
        req.setAttribute("file", fileName);
        req.setAttribute("folder", folderItem.getObject());
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc))
        {
            Element archive = XMLUtils.getElement(doc, "archive");
            // The lines held by the archive element are joined into one string for the text area.
            String str = ClientUtils.linesToString(archive);
            archiveContent_TA.setText(str);
            // The card switches only after an accepted reply, so a failed request leaves the user
            // on the table.
            cardLayout2.show(this, "view");
        }
    }

}
