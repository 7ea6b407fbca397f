/*
 * Lets an administrator list, add, rename, mark in use and delete services for the id that getID
 * returns. A toolbar with new, edit and delete commands sits above the table. GetServices loads
 * the table, and an inline editor with a title field and an in-use checkbox saves through
 * UpdateService. selectedId ties the editor to the row being edited, or holds "new" for a fresh
 * service. Hiding the editor reloads the table, and each successful load hides the editor again.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.table.BGUTableRowSorter;

/**
 * <p>Заголовок: Редактор услуг</p>
 */
public class ServicesEditor extends BGPanel implements ActionListener {
  /**
   * Sent as the id attribute on save: either a row id taken from column 0 by editItem, or "new"
   * set by newItem.
   */
  private String selectedId = null;
  BGButtonPanelOkCancel bGControlPanel_021 = new BGButtonPanelOkCancel();
  DialogToolBar toolBar = new DialogToolBar();
  JTextField title = new JTextField();
  JCheckBox isusing = new JCheckBox("Используется");
  JPanel editorPanel = new JPanel();
  BGTable services = new BGTable();

  public ServicesEditor() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    String rb_name = ClientUtils.getRBName(this);
    services.setHeader(rb_name, "4");
    services.setRowSorter(new BGUTableRowSorter<>(services.getModel()));
    toolBar.setDefaultButtons(this);
    toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
    // Every hide of the editor, including Cancel and a successful save, reloads the service list.
    editorPanel.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {setData();}
    });
    services.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click acts like the edit command on the currently selected row.
        if(e.getClickCount()==2) editItem();
      }
    });
  }

  private void jbInit() throws Exception {
    editorPanel.setLayout(new GridBagLayout());
    editorPanel.setBorder(new BGTitleBorder(" Редактор "));
    // Fixing the minimum and preferred height at 24 keeps the title field one line tall, while its
    // width comes from the horizontal fill.
    title.setMinimumSize(new Dimension(4, 24));
    title.setPreferredSize(new Dimension(4, 24));
    title.setText("");
    bGControlPanel_021.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bGControlPanel_021_actionPerformed(e);
      }
    });
    toolBar.setFloatable(false);
    editorPanel.add(title, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    editorPanel.add(isusing, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    editorPanel.add(bGControlPanel_021, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    this.setLayout(new GridBagLayout());
    this.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    // The editor is added before the table but sits in grid row 2, below the table in row 1. Only
    // the table has weighty 1.0, so it takes the spare height.
    this.add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.add(new JScrollPane(services),
             new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
  }

  void bGControlPanel_021_actionPerformed(ActionEvent e) {
    String actionCommand = e.getActionCommand();
    // reset refills the fields from the selected row, dropping typed changes; ok saves. cancel
    // hides the editor, which also reloads the list through the component listener.
    if ("reset".equals(actionCommand)){
      editItem();
      return;
    } else if ("ok".equals(actionCommand)){
      updateData();
      return;
    } else if ("cancel".equals(actionCommand)){
      editorPanel.setVisible(false);
      return;
    }
  }

  private String getSelectedId(){
    String result = null;
    int pos = services.getSelectedRow();
    // getSelectedRow gives -1 with no selection, and the result stays null. Otherwise column 0
    // holds the service id as a String.
    if(pos > -1){
      result = (String)services.getValueAt(pos,0);
    }
    return result;
  }

  public void setData() {
    Request request = new Request();
    request.setModule(module);
    request.setAction("GetServices");
    request.setAttribute("mid", getID());
    // The reply is passed on unchecked here because setDocument does the status check.
    this.setDocument(TransferManager.getDocument(request, parentFrame));
  }

  private void updateData() {
    Request request = new Request();
    request.setModule(module);
    request.setAction("UpdateService");
    request.setAttribute("title", title.getText());
    request.setAttribute("mid", getID());
    request.setAttribute("id",selectedId);
    request.setAttribute("isusing", this.isusing.getModel().isSelected()?"1":"0");
    // Only a successful reply closes the editor and reloads. On failure the editor stays open with
    // the typed values.
    if (ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, parentFrame)))
    {
      editorPanel.setVisible(false);
      setData();
    }
  }

  public void setDocument(Document doc) {
    if (ClientUtils.checkStatus(parentFrame, doc)) {
      // A successful load also closes the editor, so any unsaved edit is dropped when the list is
      // refreshed.
      services.updateData(XMLUtils.getNode(doc,"table"));
      editorPanel.setVisible(false);
    }
  }

  public void newItem() {
    title.setText("Новая услуга");
    isusing.setSelected(false);
    selectedId = "new";
    editorPanel.setVisible(true);
  }

  public void deleteItem() {
    String id = getSelectedId();
    if (id == null) {
      JOptionPane.showMessageDialog(parentFrame, "Выберите пункт для удаления!",
          "Удаление", JOptionPane.ERROR_MESSAGE);
      return;
    }
    int code = JOptionPane.showConfirmDialog(parentFrame, "Удалить услугу?",
        "Удаление", JOptionPane.YES_NO_OPTION);
    if (code == JOptionPane.YES_OPTION) {
      Request request = new Request();
      request.setModule(module);
      request.setAction("DeleteService");
      request.setAttribute("id", id);
      ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, parentFrame));
    }
    // The list is reloaded whether or not the user confirmed and whether or not the delete
    // succeeded.
    setData();
  }

  public void editItem() {
    int pos = services.getSelectedRow();
    if (pos < 0) {
      JOptionPane.showMessageDialog(parentFrame, "Выберите пункт для редактирования!",
          "Редактирование", JOptionPane.ERROR_MESSAGE);
      return;
    }
    selectedId = (String)services.getValueAt(pos,0);
    title.setText((String)services.getValueAt(pos,1));
    // Column 1 must hold the title as a String and column 2 the in-use flag as a Boolean, or these
    // casts throw.
    isusing.setSelected((Boolean)services.getValueAt(pos,2));
    editorPanel.setVisible(true);
  }

}
