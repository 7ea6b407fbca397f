/*
 * Hosts the scheduler admin module as two tabs: a task list with its editor, and a view of what
 * the scheduler is running now. Each of setData, newItem, editItem and deleteItem is forwarded to
 * whichever tab is selected, so each panel handles these commands in its own way.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

/**
 * <p>Заголовок: модуль "запланированные задачи"</p>
 */
public class ScheduledTasks extends BGTabPanel {
  private ScheduledTasksState taskList = new ScheduledTasksState();
  private ScheduledTasksPanel taskPanel = new ScheduledTasksPanel();
  private JTabbedPane tabPanel = new JTabbedPane();

  public ScheduledTasks() {
    super("scheduled", "Планировщик заданий");
    module = "admin";
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Tab order fixes the indexes: the task panel is tab 0 and the state panel is tab 1. The single
   * grid cell with weights 1.0 makes the tabs fill the module.
   */
  private void jbInit() throws Exception {
    tabPanel.addTab("Планировщик", taskPanel);
    tabPanel.addTab("Cостояние планировщика", taskList);
    this.setLayout(new GridBagLayout());
    this.add(tabPanel,    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }
  public void setData(){
    // getSelectedIndex is -1 when no tab is selected, and then getSelectedComponent would be null,
    // so the call is skipped. The cast holds because both tabs extend BGPanel.
    if(tabPanel.getSelectedIndex() >= 0)
      ((BGPanel)tabPanel.getSelectedComponent()).setData();
  }
  public void newItem() {
    if(tabPanel.getSelectedIndex() >= 0)
      ((BGPanel)tabPanel.getSelectedComponent()).newItem();
  }
  public void editItem() {
    if(tabPanel.getSelectedIndex() >= 0)
      ((BGPanel)tabPanel.getSelectedComponent()).editItem();
  }
  public void deleteItem(){
    if(tabPanel.getSelectedIndex() >= 0)
      ((BGPanel)tabPanel.getSelectedComponent()).deleteItem();
  }
}
