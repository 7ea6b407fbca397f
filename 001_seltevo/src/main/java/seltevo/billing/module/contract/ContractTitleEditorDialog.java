/*
 * Modal dialog that edits a contract's title and its comment, which is either typed by hand or
 * filled from a comment pattern. The constructor stores the contract id and builds the layout,
 * then setData loads the title, the comment and the pattern list before the window is packed and
 * centered. Pattern "0" stands for manual entry; choosing any other pattern locks the comment
 * field and replaces its text with the value the server returns for it. OK requires a title, sends
 * the title, the comment and the pattern id, and closes only when the server accepts, while Cancel
 * closes without saving.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ContractTitleEditorDialog extends BGDialog
  {
    /**
     * Contract whose title is edited; the constructor always sets it before any request is sent.
     */
    private int cid = -1;
    private JTextField contractTitle = new JTextField();
    private JTextField contractComment = new JTextField();
    private JComboBox contractCommentPattern = new JComboBox();

    /**
     * The requests run inside the constructor, so the dialog is filled before it is packed and
     * centered.
     */
    public ContractTitleEditorDialog(JFrame frame, int cid)
      {
        super(frame);

        this.cid = cid;

        try
          {
            jbInit();
          }
        catch (Exception ex)
          {
            ex.printStackTrace();
          }

        setData();

        pack();
        moveWindowToCenterScreen();
      }

    private void jbInit() throws Exception
      {
        JPanel jPanel1 = new JPanel(new GridBagLayout());
        JPanel jPanel2 = new JPanel(new GridBagLayout());
        JPanel jPanel3 = new JPanel(new GridBagLayout());
        BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();

        /* Установка заголовков для панелей */
        jPanel1.setBorder(new BGTitleBorder(" Номер договора "));
        jPanel2.setBorder(new BGTitleBorder(" Комментарий ( Наименование клиента ) "));
        jPanel3.setBorder(new BGTitleBorder(" Шаблон комментария "));

        // The title field is held at 130 by 24 pixels, while the comment field asks for 630 pixels
        // of width.
        contractTitle.setHorizontalAlignment(JTextField.CENTER);
        contractTitle.setMinimumSize(new Dimension(130, 24));
        contractTitle.setPreferredSize(new Dimension(130, 24));
        contractTitle.setMaximumSize(new Dimension(130, 24));
        contractComment.setMinimumSize(new Dimension(630, 24));
        contractComment.setPreferredSize(new Dimension(630, 24));

        jPanel1.add(contractTitle,
                    new GridBagConstraints(
                        0, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        jPanel2.add(contractComment,
                    new GridBagConstraints(
                        0, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        jPanel3.add(contractCommentPattern,
                    new GridBagConstraints(
                        0, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        /* Установка свойств для самого диалога */

        setModal(true);
        setTitle(" Редактор номера договора ");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        // The title and the pattern chooser share the first row, with the pattern box taking the
        // spare width; the comment spans both columns below, and the buttons come last.
        getContentPane().add(jPanel1,
                             new GridBagConstraints(
                                 0, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));

        getContentPane().add(jPanel3,
                             new GridBagConstraints(
                                 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));

        getContentPane().add(jPanel2,
                             new GridBagConstraints(
                                 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

        getContentPane().add(controlPanel,
                             new GridBagConstraints(
                                 0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        /* Регистрируем слушателей для элементов управления */

        controlPanel.addActionListener(new java.awt.event.ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                controlPanel_actionPerformed(e);
              }
          });

        // This is registered before setData runs, so any selection made while the pattern list is
        // built also reaches contractCommentPattern_itemStateChanged.
        contractCommentPattern.addItemListener(new java.awt.event.ItemListener()
          {
            public void itemStateChanged(ItemEvent e)
              {
                contractCommentPattern_itemStateChanged(e);
              }
          });
      }

    /**
     * Sends two requests: first the title and comment, which are handed to setDocument, then the
     * pattern list. If the first request fails, the fields stay empty but the patterns still load.
     */
    public void setData()
      {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("GetContractTitleAndComment");
        request.setContractID(cid);

        setDocument(TransferManager.getDocument(request, this));

        request = new Request();
        request.setModule("contract");
        request.setAction("GetCommentPatterns");
        request.setContractID(cid);

        Document doc = TransferManager.getDocument(request, this);

        if (ClientUtils.checkStatus(this, doc))
          {
            Node patterns = XMLUtils.getNode(doc, "patterns");

            // Items are cleared first so that a repeat call does not add a second copy of the
            // list.
            contractCommentPattern.removeAllItems();

            String selected = XMLUtils.getElement(doc, "selected").getAttribute("value");
            ClientUtils.buildComboBox(contractCommentPattern, patterns, selected);
            // A stored pattern other than "0" means the comment comes from that pattern, so the
            // field opens read-only; for "0" its editable state is not changed here.
            if (!selected.equals("0"))
              {
                contractComment.setEditable(false);
              }
          }
      }

    /**
     * Fills the title and comment from the "contract" node, using an empty string for a missing
     * attribute; a failed status leaves both fields untouched.
     */
    public void setDocument(Document doc)
      {
        if (ClientUtils.checkStatus(this, doc))
          {
            Node contract = XMLUtils.getNode(doc, "contract");
            contractTitle.setText(XMLUtils.getAttributeValue(contract, "title", ""));
            contractComment.setText(XMLUtils.getAttributeValue(contract, "comment", ""));
          }
      }

    private void contractCommentPattern_itemStateChanged(ItemEvent e)
      {
        // Only the SELECTED event is handled and the DESELECTED event for the previous item is
        // skipped, so one change sends at most one request.
        if (e.getStateChange() == ItemEvent.SELECTED)
          {
            ComboBoxItem item = (ComboBoxItem) e.getItem();
            if (item != null)
              {
                String id = (String) item.getObject();

                // For example, patid "0" unlocks the field and keeps its text, while patid "3"
                // locks it and asks the server for that pattern's text.
                boolean isManual = "0".equals(id);
                contractComment.setEditable(isManual);

                if (!isManual)
                  {
                    Request request = new Request();
                    request.setModule("contract");
                    request.setAction("GetCommentPatternValue");
                    request.setContractID(cid);
                    request.setAttribute("patid", id);

                    Document doc = TransferManager.getDocument(request, this);

                    // If the fetch fails, the field stays locked with its previous text.
                    if (ClientUtils.checkStatus(this, doc))
                      {
                        Node pattern = XMLUtils.getNode(doc, "comment");
                        contractComment.setText(XMLUtils.getAttributeValue(pattern, "value", ""));
                      }

                  }
              }
          }
      }

    private void controlPanel_actionPerformed(ActionEvent e)
      {
        String actionCommand = e.getActionCommand();

        if ("ok".equals(actionCommand))
          {
            // The check trims the title, but the title is sent untrimmed: "   " is refused, while
            // " A1 " is sent with its spaces.
            if (contractTitle.getText().trim().length() == 0)
              {
                JOptionPane.showMessageDialog(this, "Необходимо ввести номер договора", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
              }
            else
              {
                ComboBoxItem selectedItem = (ComboBoxItem) contractCommentPattern.getSelectedItem();

                Request request = new Request();
                request.setModule("contract");
                request.setAction("UpdateContractTitleAndComment");
                request.setContractID(cid);
                request.setAttribute("title", contractTitle.getText());
                request.setAttribute("comment", contractComment.getText());
                // The comment text is sent with the pattern id, even when the text came from a
                // pattern. Without a loaded pattern list no id is sent and the stored one stays.
                if (selectedItem != null)
                    request.setAttribute("patid", selectedItem.getObject());

                Document doc = TransferManager.getDocument(request, this);

                if (ClientUtils.checkStatus(this, doc))
                  {
                    // On a failed update the dialog stays open with its input.
                    dispose();
                  }
              }
          }
        else if ("cancel".equals(actionCommand))
          {
            dispose();
          }
        else if ("help".equals(actionCommand))
          {
            // Help is looked up by this class's full name. Any other action command is ignored.
            openHelp(ContractTitleEditorDialog.class.getName());
          }
      }
  }
