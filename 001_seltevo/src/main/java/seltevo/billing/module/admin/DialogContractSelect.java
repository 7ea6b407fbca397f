/*
 * Modal dialog that lists the contracts currently open as tabs in the main frame and lets the user
 * mark one or several. The constructor builds the layout through the overridable jbInit, sizes and
 * centers the window, then fills the list with setData, so the list reflects the tabs open at that
 * moment. Callers then read the result through getID, getSingleId or getSelected, which all work
 * from the items' own selected flags.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.contract.ContractTabbedPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListModel;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class DialogContractSelect extends BGDialog
{
  private JList list;
  private BGControlPanelListSelect selectPanel;
  private String withoutContract;

  public DialogContractSelect(JFrame frame)
  {
    this(frame, false, false, null);
  }

  public DialogContractSelect(JFrame frame, boolean singleSelect)
  {
    this(frame, false, singleSelect, null);
  }

  public DialogContractSelect(JFrame frame, boolean showOKCancel, boolean singleSelection, String withoutContract)
  {
    super(frame);

    this.withoutContract = withoutContract;
    // Subclasses override jbInit; it runs before setData, so the list exists when setData fills
    // it.
    jbInit(singleSelection, showOKCancel);

    setSize(400, 300);
    pack();
    moveWindowToCenterScreen();

    setData();
  }

  protected void jbInit(boolean singleSelection, boolean showOKCancel)
  {
    setModal(true);
    selectPanel = new BGControlPanelListSelect(singleSelection);
    list = selectPanel.getList();
    selectPanel.setBorder(new BGTitleBorder(singleSelection ? " Договор " : " Договоры "));
    setTitle(singleSelection ? " Выбор договора " : " Выбор договоров ");

    JComponent ctrlPanel;
    if (showOKCancel)
    {
      BGButtonPanelOkCancel cp = new BGButtonPanelOkCancel();
      cp.addActionListener(this);
      ctrlPanel = cp;
    }
    else
    {
      BGButtonPanel cp = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.CLOSE);
      cp.addActionListener(this);
      ctrlPanel = cp;
    }

    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(selectPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    // The buttons go in row 2, leaving row 1 free; DialogContractAndDateSelect puts its date panel
    // there.
    getContentPane().add(ctrlPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
  }

  public void setData()
  {
    DefaultListModel model = new DefaultListModel();

    ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
    for (int i = 0; i < pane.getTabCount(); i++)
    {
      Component comp = pane.getComponentAt(i);
      if (comp != null && comp instanceof BGTabPanel)
      {
        BGTabPanel panel = (BGTabPanel) comp;
        String panelId = panel.getTabId();
        String title = panel.getTabTitle();
        // Tab ids look like "contract_<id>": "contract_42" gives id "42", while tabs with other
        // prefixes and components that are not BGTabPanel are skipped.
        if (panelId.startsWith("contract_"))
        {
          String id = panelId.substring("contract_".length());
          // withoutContract leaves out one contract, matched as the exact id string; null leaves
          // out none.
          if (withoutContract == null || !withoutContract.equals(id))
          {
            ListItem item = new ListItem(title);
            item.setAttribute("id", id);
            model.addElement(item);
          }
        }
      }
    }

    list.setModel(model);
  }

  public List<ListItem> getID()
  {
    List<ListItem> idList = new ArrayList<ListItem>();
    ListModel model = list.getModel();
    for (int i = 0; i < model.getSize(); i++)
    {
      // Selection comes from each ListItem's isSelected flag, not from the JList selection model,
      // and the result keeps list order.
      if (model.getElementAt(i) instanceof ListItem)
      {
        ListItem item = (ListItem) model.getElementAt(i);
        if (item.isSelected())
          idList.add(item);
      }
    }
    return idList;
  }

  public String getSingleId()
  {
    String result = null;
    List<ListItem> idList = getID();

    // Returns the id of the first selected item in list order, or null when nothing is selected;
    // any further selections are ignored.
    if (idList.size() > 0)
    {
      result = (String) idList.get(0).getAttribute("id");
    }

    return result;
  }

  public String[] getSelected()
  {
    StringBuilder conTitle = new StringBuilder();
    StringBuilder listId = new StringBuilder();

    for (ListItem item : getID())
    {
      int cid = Utils.parseInt((String)item.getAttribute("id"), -1);
      String title = item.toString();

      // Items whose parsed id is not above zero, or whose title is null, are left out of both
      // strings.
      if (cid > 0 && title != null)
      {
        if (conTitle.length() > 0)
          conTitle.append(", ");
        conTitle.append(title);

        if (listId.length() > 0)
          listId.append(",");
        listId.append(cid);
      }
    }

    // Index 0 holds ids joined by "," and index 1 holds titles joined by ", ", so ids 12 and 7
    // with titles A and B give {"12,7", "A, B"}; with no selection both strings are empty.
    return new String[] { listId.toString(), conTitle.toString() };
  }

  public BGControlPanelListSelect getSelectPanel()
  {
    return selectPanel;
  }
}
