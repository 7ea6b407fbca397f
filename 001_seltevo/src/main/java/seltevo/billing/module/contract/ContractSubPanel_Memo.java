/*
 * Lists a contract's memos in a table and edits one at a time in a form below it. It talks to the
 * server through Request objects passed to TransferManager.getDocument, using the actions
 * ContractMemo, GetContractMemo, UpdateContractMemo and DeleteContractMemo. The inherited id field
 * links the steps: newItem clears it, editItem sets it from the selected row, and the OK handler
 * sends it with the update, so an update sent after newItem carries a null id. After a successful
 * update or delete, setData reloads the list and an UpdateContractTreeEvent is published on the
 * EventBus. The editor stays hidden, with a zero-width divider, until newItem or editItem opens
 * it.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ContractSubPanel_Memo  extends ContractSubPanel
{
 /**
  * Its action commands reset, ok, cancel and help are all handled in
  * BGControlPanel_102_actionPerformed.
  */
 private BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
  private JSplitPane jSplitPane = new JSplitPane();
  private JPanel editPanel = new JPanel();
  private JTextArea contractMemo = new JTextArea();
  private JTextField subjectField = new JTextField();
  private JCheckBox userVisible = new JCheckBox();
  /**
   * Rows come from the table node of the ContractMemo reply, and the id of the selected row is
   * what editItem and deleteItem act on.
   */
  private BGTable table = new BGTable();

  public ContractSubPanel_Memo() {
    // A failure while building the layout is only printed, so the constructor still sets the table
    // header and attaches both listeners.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // rb_name and moduleDoc are inherited fields; the header is keyed by the name memo.
    table.setHeader(rb_name, moduleDoc, "memo");
    table.addMouseListener(new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
        table_mouseClicked(e);
      }
    });
    okCancelPanel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanel_102_actionPerformed(e);
      }
    });
   }

  private void jbInit() throws Exception
  {
      userVisible.setText("примечание доступно пользователю");
    contractMemo.setMargin(new Insets(3, 3, 3, 3));
    contractMemo.setWrapStyleWord(true);
    contractMemo.setLineWrap(true);
    contractMemo.setRows(5);
    JPanel memoPanel = new JPanel();
    memoPanel.setLayout(new GridBagLayout());
    memoPanel.setBorder(new BGTitleBorder(" Текст "));
    memoPanel.add(new JScrollPane(contractMemo),new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    JPanel subjectPanel = new JPanel();
    subjectPanel.setLayout(new GridBagLayout());
    subjectPanel.setBorder(new BGTitleBorder(" Тема "));
    subjectPanel.add(subjectField,new GridBagConstraints(0, 0, 1, 1, 1.0, 0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

      subjectField.setMinimumSize(new Dimension(4, 24));
      subjectField.setPreferredSize(new Dimension(4, 24));
    editPanel.setLayout(new GridBagLayout());
    // Hidden at start; newItem and editItem show it, and the ok and cancel commands hide it again.
    editPanel.setVisible(false);
    editPanel.setBorder(new BGTitleBorder(" Редактор "));
    editPanel.add(subjectPanel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    editPanel.add(memoPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    editPanel.add(userVisible,  new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    editPanel.add(okCancelPanel,  new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));
    jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane.setAutoscrolls(false);
    jSplitPane.setBorder(null);
    // A zero divider size keeps the split fixed while only the table is in use; opening the editor
    // widens it to 5 and moves it to 150.
    jSplitPane.setDividerSize(0);
    // In a vertical split the LEFT slot is the top one, so the table sits above the editor.
    jSplitPane.add(new JScrollPane(table), JSplitPane.LEFT);
    jSplitPane.add(editPanel, JSplitPane.RIGHT);
    jSplitPane.setDividerLocation(100);
    this.setLayout(new GridBagLayout());
    this.add(jSplitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Получение данных контракта
   */
  public void setData() {
    // The editor is hidden only when an item id is set; after newItem the id is null, so an open
    // editor for a new memo stays visible across a reload. The id is cleared either way.
    if(id != null)
    editPanel.setVisible(false);
    id = null;
    Request request = new Request();
    request.setModule(module);
    request.setAction("ContractMemo");
    request.setContractID(cid);
    // The reply goes straight to setDocument, which refreshes the table only when
    // ClientUtils.checkStatus accepts it.
    setDocument(TransferManager.getDocument(request, this));
  }

  /**
   * Парсинг XML, заполнение таблицы
   * @param doc Document
   */
  @Override
  public void setDocument(Document doc) {
    if (ClientUtils.checkStatus(this, doc)) {
      // Rows are taken from the table element matched by the //table path, wherever it sits in the
      // reply.
      table.updateData(XMLUtils.selectNode(doc, "//table"));
    }
  }


    /**
     * Clearing id marks the following OK as a new memo, and the fields and visible flag are reset
     * so nothing from an earlier edit carries over.
     */
    public void newItem() {
      id = null;
      editPanel.setVisible(true);
      jSplitPane.setDividerLocation(150);
      jSplitPane.setDividerSize(5);
      contractMemo.setText("");
      subjectField.setText("");
      userVisible.setSelected(false);
    }

    /**
     * Редактирование выбранного комментария
     */
    public void editItem()
    {
      // A null row id ends the method before any request is sent.
      id = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");
      if(id == null)
      return;

      Request request = new Request();
      request.setModule(module);
      request.setAction("GetContractMemo");
      request.setContractID(cid);
      request.setAttribute("id", id);
      Document doc = TransferManager.getDocument(request, this);
      if(ClientUtils.checkStatus(parentFrame, doc))
      {
      editPanel.setVisible(true);
      jSplitPane.setDividerLocation(150);
      jSplitPane.setDividerSize(5);
      // The reply carries a comment element: its subject attribute fills the subject field and its
      // child nodes hold the text.
      Element commnet = XMLUtils.selectElement(doc, "//comment");
      subjectField.setText(XMLUtils.getAttribute(commnet, "subject",""));
      contractMemo.setText("");


      // Each child with content adds its first child's value and a newline, so children holding a
      // and b give the text "a\nb\n"; children without content add nothing.
      NodeList list = commnet.getChildNodes();
      for(int j = 0; j < list.getLength(); j++)
      {
        StringBuffer buf = new StringBuffer();
        Node row = list.item(j);
        if(row.hasChildNodes())
        {
          buf.append(row.getFirstChild().getNodeValue());
          buf.append("\n");
        }
        contractMemo.append(buf.toString());
      }
        // Boolean.parseBoolean checks the box only for a case-insensitive true, and a missing
        // attribute defaults to unchecked.
        userVisible.setSelected(Boolean.parseBoolean(XMLUtils.getAttribute(commnet, "visibled", "false")));
      }
    }


    /**
     * Удаление выбранного комментария
     */
    public void deleteItem() {
      // Deleting is refused while the editor is open, so the id of the memo being edited is not
      // overwritten.
      if(editPanel.isVisible())
        return;
      id = ClientUtils.getRowID(this, table, "Выберите строку для удаления");
      if(id == null)
          return;
      
      // Any answer but Yes, including closing the dialog, cancels.
      if(JOptionPane.showConfirmDialog(this, "Удалить примечание?", "Удаление", JOptionPane.YES_NO_OPTION)
                   != JOptionPane.YES_OPTION )
        return;

      Request request = new Request();
      request.setModule(module);
      request.setAction("DeleteContractMemo");
      request.setContractID(cid);
      if(id != null)
        request.setAttribute("id",id);
      // On success the list is reloaded through setData and the contract tree is told to refresh.
      if(ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, this)))
      {
        setData();
        EventBus.publish(new UpdateContractTreeEvent(mid, cid));
      }
    }



  private void table_mouseClicked(MouseEvent e) {
      // редактирование по двойному щелчку левой кнопкой
      if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) {
      return;
      }
      if (e.getClickCount() != 2)
        return;
      editItem();
  }


    /**
     * Dispatches on the action command from okCancelPanel; any other command is ignored.
     */
    void BGControlPanel_102_actionPerformed(ActionEvent e) {
      String actionCommand = e.getActionCommand();
      // Reset clears the form but keeps id, so a following OK still updates the memo that was
      // being edited.
      if("reset".equals(actionCommand))
      {
        contractMemo.setText("");
        subjectField.setText("");
        userVisible.setSelected(false);
      }
      else
      if("ok".equals(actionCommand))
      {
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateContractMemo");
        request.setContractID(cid);
        request.setAttribute("id", id);
        // visibled is always sent as true or false, while subject and comment are trimmed and left
        // out when empty, so a form holding only spaces sends neither.
        request.setAttribute("visibled", String.valueOf(userVisible.isSelected()));
        String subject = subjectField.getText().trim();
        if(subject.length()> 0)
          request.setAttribute("subject", subject);
        String comment = contractMemo.getText().trim();
        if(comment.length()> 0)
          request.setAttribute("comment", comment);

        if(ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, this)))
        {
          // The editor closes only on success, so a rejected update leaves the typed text in
          // place.
          jSplitPane.setDividerSize(0);
          editPanel.setVisible(false);

          setData();
          EventBus.publish(new UpdateContractTreeEvent(mid, cid));
        }
      }
      else
      if("cancel".equals(actionCommand))
      {
        // Cancel only hides the editor; id and the field contents stay until newItem or editItem
        // resets them.
        jSplitPane.setDividerSize(0);
          editPanel.setVisible(false);
      }
      else 
      if("help".equals(actionCommand))
      {
        // The help topic key is this class's fully qualified name.
        openHelp(ContractSubPanel_Memo.class.getName());
      }
    }
}
