/*
 * Shows a contract's tariff group periods in a table and edits one at a time in an editor panel
 * placed below it. setData fills the group combo once through init and then reloads the table for
 * the contract in cid. newItem and editItem store the target in the inherited id field, either
 * "new" or a row id, and call startEdit, which fills and shows the editor. OK sends
 * UpdateContractTariffGroup with that id and reloads, while deleteItem removes a row and hides the
 * editor when it held that row. setData should run before editing, since an empty group combo
 * makes OK stop with an error.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ContractTariffGroup extends BGPanel
  {
    /**
     * Rows come from the server's "table" node, and the row id taken from it drives editing and
     * deletion.
     */
    private BGTable table = new BGTable();
    private JPanel editorPanel = new JPanel();
    /**
     * Holds the tariff groups loaded by init and stays empty until that load succeeds.
     */
    private JComboBox group_CB = new JComboBox();
    /**
     * Start and end dates of the assignment, read and written as strings.
     */
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
    private JTextArea comment_TA = new JTextArea();

    /**
     * Builds the layout, sets the column headers and hides the editor until a row is opened; a
     * layout failure is only printed, so the panel still appears.
     */
    public ContractTariffGroup()
      {
        try
          {
            jbInit();
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }

        table.setHeader(rb_name, moduleDoc, "contract_tariff_group");

        table.addMouseListener(new MouseAdapter()
          {
            public void mouseClicked(MouseEvent e)
              {
                // Only double clicks open the editor, so a single click just selects the row.
                if (e.getClickCount() == 2)
                  {
                    editItem();
                  }
              }
          });
        
        editorPanel.setVisible(false);
      }

    /**
     * The table fills the top and takes all extra height, while the editor sits under it and only
     * stretches sideways. In the editor, row 0 holds the label, the group combo (which takes spare
     * width) and the period panel, row 1 holds the comment box and row 2 the OK/Cancel buttons,
     * with the last two spanning all three columns.
     */
    private void jbInit() throws Exception
      {
        this.setLayout(new GridBagLayout());

        editorPanel.setBorder(new BGTitleBorder(" Редактор "));
        editorPanel.setLayout(new GridBagLayout());

        BGButtonPanelOkCancel yesNoPanel = new BGButtonPanelOkCancel();
        yesNoPanel.addActionListener(new java.awt.event.ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                yesNoPanel_actionPerformed(e);
              }
          });

        comment_TA.setLineWrap(true);
        comment_TA.setRows(6);
        comment_TA.setWrapStyleWord(true);

        JPanel jPanel1 = new JPanel();
        jPanel1.setLayout(new GridBagLayout());
        jPanel1.setBorder(new BGTitleBorder(" Комментарий "));
        jPanel1.setMinimumSize(new Dimension(388, 150));
        jPanel1.setPreferredSize(new Dimension(388, 200));

        this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        editorPanel.add(new JLabel("Группа:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        editorPanel.add(yesNoPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
        editorPanel.add(group_CB, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        editorPanel.add(periodPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        editorPanel.add(jPanel1, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        jPanel1.add(new JScrollPane(comment_TA), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

      }

    public void setData()
      {
        // The tariff group list is fetched until it loads once. Later refreshes reload only the
        // table.
        if (!init)
          {
            init();
          }

        Request request = new Request();
        request.setModule(module);
        request.setAction("ContractTariffGroupTable");
        request.setContractID(cid);

        Document doc = getDocument(request);

        if (ClientUtils.checkStatus(this, doc))
          {
            table.updateData(XMLUtils.getNode(doc, "table"));
          }
      }

    private void init()
      {
        // Groups come from the tariff module, not from this panel's module.
        Request req = new Request();

        req.setModule("tariff");
        req.setAction("ListTariffGroups");

        Document doc = getDocument(req);

        if (ClientUtils.checkStatus(this, doc))
          {
            Element list = XMLUtils.getElement(doc, "list");

            ClientUtils.buildComboBox(group_CB, list, "");
            // The flag is set only after a successful load, so a failed load is tried again on the
            // next setData.
            init = true;
          }
      }

    public void newItem()
      {
        // startEdit checks for "new", and it is sent unchanged as the id on save.
        id = "new";

        startEdit();
      }

    public void editItem()
      {
        // Null means no row could be taken, and then the editor state is left as it is.
        String rowId = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");

        if (rowId != null)
          {
            id = rowId;
            startEdit();
          }

      }

    public void deleteItem()
      {
        String rowId = ClientUtils.getRowID(this, table, "Выберите строку для удаления");

        if (rowId != null)
          {
            if (JOptionPane.showConfirmDialog(this, "Удалить строку?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
              {
                Request req = new Request();

                req.setModule(module);
                req.setAction("DeleteContractTariffGroup");
                req.setAttribute("id", rowId);

                if (ClientUtils.checkStatus(this, getDocument(req)))
                  {
                    // The editor closes only when it held the deleted row, so editing another row
                    // goes on.
                    if (rowId.equals(id))
                      {
                        editorPanel.setVisible(false);
                      }
                    setData();
                  }
              }
          }
      }

    /**
     * A new item starts from blank dates, a blank comment and the first group, while an existing
     * one is fetched so that the form shows its stored values.
     */
    private void startEdit()
      {
        if (id.equals("new"))
          {
            // setSelectedIndex(0) throws on an empty combo, so the first group is chosen only when
            // the list has loaded.
            if (group_CB.getItemCount() > 0)
              {
                group_CB.setSelectedIndex(0);
              }
            periodPanel.setDateString1("");
            periodPanel.setDateString2("");
            comment_TA.setText("");
          }
        else
          {
            Request req = new Request();

            req.setModule(module);
            req.setAction("GetContractTariffGroup");
            req.setAttribute("id", id);

            Document doc = getDocument(req);

            // If the fetch fails, the editor is closed, so no stale values can be saved.
            if (ClientUtils.checkStatus(this, doc))
              {
                Element tariffGroup = XMLUtils.getElement(doc, "contract_tariff_group");

                periodPanel.setDateString1(tariffGroup.getAttribute("date1"));
                periodPanel.setDateString2(tariffGroup.getAttribute("date2"));

                ClientUtils.setComboBoxSelection(group_CB, tariffGroup.getAttribute("tariff_group"));
                comment_TA.setText(tariffGroup.getAttribute("comment"));
              }
            else
              {
                editorPanel.setVisible(false);
                return;
              }
          }

        editorPanel.setVisible(true);
      }

    /**
     * Handles the editor's buttons: cancel just hides the editor, and ok checks the input, saves
     * and reloads; any other command does nothing.
     */
    public void yesNoPanel_actionPerformed(ActionEvent e)
      {
        String command = e.getActionCommand();

        if (command.equals("cancel"))
          {
            editorPanel.setVisible(false);
          }
        else if (command.equals("ok"))
          {
            Request req = new Request();

            req.setModule(module);
            req.setContractID(cid);
            req.setAttribute("id", id);
            req.setAction("UpdateContractTariffGroup");

            // The cast assumes the combo holds ComboBoxItem entries as built by init; null means
            // no group is loaded or chosen.
            ComboBoxItem groupItem = (ComboBoxItem)group_CB.getSelectedItem();

            if(groupItem == null)
              {
                JOptionPane.showMessageDialog(this, "Не указана группа тарифов!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
              }

            req.setAttribute("tariff_group", groupItem.getObject());

            String date1 = periodPanel.getDateString1();
            String date2 = periodPanel.getDateString2();

            // Only the start date is required, and an empty end date is sent as is. The checks run
            // in order, group first and then start date, and each failure returns with the editor
            // still open and its input kept.
            if (Utils.isEmptyString(date1))
              {
                JOptionPane.showMessageDialog(this, "Не указана начальная дата периода!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
              }

            req.setAttribute("date1", date1);
            req.setAttribute("date2", date2);
            req.setAttribute("comment", comment_TA.getText());
            
            // On a failed save the editor stays visible so the input can be corrected and sent
            // again.
            if (ClientUtils.checkStatus(this, getDocument(req)))
              {
                editorPanel.setVisible(false);
                setData();
              }
          }
      }
  }
