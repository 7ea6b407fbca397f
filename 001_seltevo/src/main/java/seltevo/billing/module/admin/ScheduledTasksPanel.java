/*
 * Lists the server's scheduled tasks in a table, shows how many heavy tasks are queued, and opens
 * an inline editor below the table to create or change a task. The ShowScheduledTask request fills
 * the table and the label. DeleteScheduledTask and RunScheduledTask change the server and, on
 * success, are followed by a reload. The editor stays hidden until newItem or editTask shows it,
 * and hiding it again reloads the list.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * <p>Описание: описание задач сервера</p>
 */
public class ScheduledTasksPanel extends BGPanel {
  private TaskEditorPanel editor = new TaskEditorPanel();
  private BGTable tableTasks = new BGTable();
  private JLabel activeCountLabel = new JLabel("xxx");

  public ScheduledTasksPanel() {
    module = "admin";
    String rb_name =this.getClass().getPackage().getName() + ".setup";
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Headers come from the resource bundle named after this package plus .setup, under the
    // scheduler key. The editor gets the parent frame and mid before the first load.
    tableTasks.setHeader(rb_name, "scheduler");
    editor.setVisible(false);
    editor.init(getParentFrame(), "admin", mid);
    setData();
  }

  private void jbInit() throws Exception {
    JPanel infPanel = new JPanel(new GridBagLayout());
    infPanel.setBorder(new BGTitleBorder(" Состояние планировщика "));
    activeCountLabel.setFont(ClientUtils.font14bold);
    infPanel.add(activeCountLabel, new GridBagConstraints(0, 0, 1, 1, 1., 0.
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

    JMenuItem runNow = new JMenuItem("Выполнить сейчас");
    runNow.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {runTaskNow();}
    });
    tableTasks.getPopupMenu().add(runNow);

    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new GridBagLayout());
    tablePanel.setBorder(new BGTitleBorder(" Текущие задания "));
    tableTasks.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        tableTasks_mouseClicked(e);
      }
    });

    editor.setBorder(new BGTitleBorder(" Настройка задания"));
    // Whenever the editor is hidden, this listener reloads the task list so it reflects any change
    // made there.
    editor.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) { setData();}
    });

    // The scroll pane is last in its row and column and fills the panel.
    tablePanel.add(new JScrollPane(tableTasks), new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0
          , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    this.setLayout(new GridBagLayout());
    // Rows are the status label at 0, the table at 1 and the editor at 2. Only the table has
    // weighty 1.0, so it takes all the spare height.
    this.add(infPanel,   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(tablePanel,   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
          ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.add(editor,   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
          ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setData(){
    Request request = new Request();
    request.setModule(module);
    request.setAction("ShowScheduledTask");
    Document doc = TransferManager.getDocument(request);
    // setDocument runs only when checkStatus accepts the reply, so a failed request leaves the
    // table and label as they were.
    if (ClientUtils.checkStatus(this, doc)) setDocument(doc);
  }

  public void setDocument(Document doc) {
    Element table_node = XMLUtils.getElement(doc,"table");
    tableTasks.updateData(table_node);
    // run_count is shown exactly as the server sent it; for example, run_count="3" yields a label
    // counting 3 heavy tasks in the queue.
    activeCountLabel.setText(
        "В очереди " + table_node.getAttribute("run_count") + " \"тяжелых\" задач");
  }

  public void newItem() {
    // The literal id "new" is passed in place of a row id, and setData loads the editor before it
    // is made visible.
    editor.setID("new");
    editor.setData();
    editor.setVisible(true);
  }

  public void editItem() {
    id = ClientUtils.getRowID(this, tableTasks, "Выберите задание");
    // A null id means no row was chosen, so the method stops.
    if(id == null) return;
    editTask();
  }
  public void deleteItem(){
    id = ClientUtils.getRowID(this, tableTasks, "Выберите задание");
    if(id == null) return;
    // Only an explicit Yes sends DeleteScheduledTask. The table is reloaded only if the server
    // reports success.
    int code = JOptionPane.showConfirmDialog(parentFrame,"Удалить задачу?", "Удаление", JOptionPane.YES_NO_OPTION);
    if(code == JOptionPane.YES_OPTION){
      Request request = new Request();
      request.setModule(module);
      request.setAction("DeleteScheduledTask");
      request.setAttribute("id",id);
      if(ClientUtils.checkStatus(this, TransferManager.getDocument(request))){
        setData();
      }
    }
  }
  protected void editTask() {
    // Reads the row id itself, so a double-click can call this directly without going through
    // editItem.
    String id = ClientUtils.getRowID(this, tableTasks, "Выберите задание");
    if(id != null) {
      editor.setID(id);
      editor.setData();
      editor.setVisible(true);
    }
  }
  private void tableTasks_mouseClicked(MouseEvent e) {
    // Clicks without the left button are ignored, so only a left double-click opens the editor.
    if((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0 ) return;
    if(e.getClickCount() == 2) editTask();

  }
  private void runTaskNow() {
    id = ClientUtils.getRowID(this, tableTasks, "Выберите задание");
    if(id == null) return;
    int code = JOptionPane.showConfirmDialog(parentFrame,
        "Выполнить сейчас?", "Выполненеи",
        JOptionPane.YES_NO_OPTION);
    // RunScheduledTask is sent only after confirmation, and a successful reply triggers a reload
    // so the table and queued count show the run.
    if (code == JOptionPane.YES_OPTION) {
      Request request = new Request();
      request.setModule(module);
      request.setAction("RunScheduledTask");
      request.setAttribute("id", id);
      if (ClientUtils.checkStatus(this,
                                  TransferManager.getDocument(
                                      request)  )
          ) {
        setData();
      }
    }
  }
}
