/*
 * Shows the scheduler's live state in two tables: the periodic tasks now running and the queue of
 * heavy tasks. A single ShowCurrentTasks request fills both tables. Deleting a queued task sends
 * DeleteCurrentScheduledTask and then reloads both tables on success. Only the queue table is used
 * to pick the task to delete.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ScheduledTasksState extends BGPanel {
  private BGTable tableHardTasks = new BGTable();
  private BGTable tablePeriodicTasks= new BGTable();

  public ScheduledTasksState() {
    module = "admin";
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Headers are set from rb_name and moduleDoc before the first load, using scheduler_queue for
    // the queue table and scheduler_list for the periodic table.
    tableHardTasks.setHeader(rb_name,moduleDoc, "scheduler_queue");
    tablePeriodicTasks.setHeader(rb_name,moduleDoc, "scheduler_list");
    setData();
  }
  private void jbInit() throws Exception {
    JPanel currentPeriodic = new JPanel();
    currentPeriodic.setLayout(new GridBagLayout());
    currentPeriodic.setBorder(new BGTitleBorder(
        " Выполняемые периодические задачи: "));
    currentPeriodic.add(
        new JScrollPane(tablePeriodicTasks),
        new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0
                               , GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(0, 5, 5, 5), 0, 0));
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new GridBagLayout());
    tablePanel.setBorder(new BGTitleBorder(" Очередь тяжелых задач "));
    tablePanel.add(
        new JScrollPane(tableHardTasks),
        new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0
                               , GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(0, 5, 5, 5), 0, 0));
    this.setLayout(new GridBagLayout());
    // Each section has weighty 0.5, so the two tables split the spare height evenly, with periodic
    // tasks on top and the queue below.
    this.add(currentPeriodic,
             new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5
                                    , GridBagConstraints.WEST,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(tablePanel,
             new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5
                                    , GridBagConstraints.WEST,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setData(){
    Request request = new Request();
    request.setModule(module);
    request.setAction("ShowCurrentTasks");
    Document doc = TransferManager.getDocument(request);
    // The tables are filled only when checkStatus accepts the reply; otherwise both keep their
    // previous rows.
    if (ClientUtils.checkStatus(this, doc)) setDocument(doc);
  }
  public void setDocument(Document doc) {
    // Both tables come from the same reply: queue_table feeds the heavy-task table and
    // periodic_table feeds the periodic one, so they show the server's state at one moment.
    Element table_node = XMLUtils.getElement(doc,"queue_table");
    tableHardTasks.updateData(table_node);

    table_node = XMLUtils.getElement(doc,"periodic_table");
    tablePeriodicTasks.updateData(table_node);
  }
  public void deleteItem(){
    // The id is read from the queue table only; a selection in the periodic table is not used
    // here.
    id = ClientUtils.getRowID(this, tableHardTasks, "Выберите задание из очереди!");
    if(id == null) return;
    int code = JOptionPane.showConfirmDialog(parentFrame,
                                             "Удалить выполняемую задачу?",
                                             "Удаление", JOptionPane.YES_NO_OPTION);
    // Only Yes sends the delete. After a successful reply, setData reloads both tables so the
    // removed task disappears.
    if(code == JOptionPane.YES_OPTION){
      Request request = new Request();
      request.setModule(module);
      request.setAction("DeleteCurrentScheduledTask");
      request.setAttribute("id",id);
      if(ClientUtils.checkStatus(this, TransferManager.getDocument(request))){
        setData();
      }
    }
  }
}
