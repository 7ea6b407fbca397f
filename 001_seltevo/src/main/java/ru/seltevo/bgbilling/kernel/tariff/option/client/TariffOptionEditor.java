/*
 * Provides a Swing tab panel for listing, creating, editing and deleting tariff options on the
 * billing server. setData fills the left list from a "TariffOption"/"list" request. A double
 * click, editItem or newItem stores the target id in the inherited id field and calls editOption,
 * which fills the form and switches the right CardLayout from the "info" placeholder to the
 * "editor" card. init loads the tariff plans and contract groups that the selection lists offer.
 * exit sends every field in an "update" request carrying that same id, then reloads the list.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUCheckList;
import ru.seltevo.common.model.Result;

/**
 * Редактор тарифных опций.
 */
public class TariffOptionEditor extends BGTabPanel {
  
  private BGTextField titleTF = new BGTextField();
 
  /**
   * The right side holds two cards registered in jbInit, "info" (a prompt to pick an option) and
   * "editor" (the form), and every method swaps between them by those names.
   */
  private CardLayout cardLayout = new CardLayout();
  private JPanel rightPanel = new JPanel(cardLayout);
  
  /**
   * setData casts this model to DefaultListModel, so it must stay that type.
   */
  private JList optionList = new JList(new DefaultListModel());
  
  private BGControlPanelListSelect tariffPlans = new BGControlPanelListSelect();
  private JCheckBox hide = new JCheckBox("Скрыт в веб-статистике");
  /**
   * The two mode buttons share a ButtonGroup, so at most one is selected; exit sends "1" only when
   * И is selected and "0" otherwise, matching editOption, which maps a stored mode of 0 to ИЛИ.
   */
  private JRadioButton hideForGroupsModeOr = new JRadioButton("ИЛИ");
  private JRadioButton hideForGroupsModeAnd = new JRadioButton("И");
  private BGControlPanelListSelect hideForGroups = new BGControlPanelListSelect();
  private TariffOptionActivateModesEditor activateModes = new TariffOptionActivateModesEditor();  
  private BGControlPanelListSelect contractGroups = new BGControlPanelListSelect();
  /**
   * Both checklists are filled with the other tariff options in editOption, and exit sends their
   * checked ids as the depends and incompatible lists.
   */
  private BGUCheckList<TariffOption> dependsList = new BGUCheckList<TariffOption>();
  private BGUCheckList<TariffOption> incompatibleList = new BGUCheckList<TariffOption>();
  
  /**
   * Builds the layout and loads the option list before any init call, so the plan and group lists
   * stay empty until init runs.
   */
  public TariffOptionEditor(JFrame parent) {
    super("tariffOptionEditor", "Редактор тарифных опций");
    // parentFrame and module are inherited fields and are set before jbInit and setData, which
    // issue requests through the panel.
    parentFrame = parent;
    module = "tariff.option";
    jbInit();
    setData();
    cardLayout.show(rightPanel, "info");
  }

  private void jbInit() {
    setLayout(new GridBagLayout());
    
    JPanel titlePanel = new JPanel(new GridBagLayout());
    titlePanel.add(new JLabel(" Наименование"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    titlePanel.add(titleTF, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
      
    JTabbedPane editorTabPanel = new JTabbedPane();
    editorTabPanel.addTab("Тарифные планы", tariffPlans);
    editorTabPanel.addTab("Группы договоров", contractGroups);
    editorTabPanel.addTab("Режимы активации", activateModes);
    
    //Видимость
    JPanel panel =  new JPanel(new GridBagLayout());
    
    JPanel hideForGroupsPanel =  new JPanel(new GridBagLayout());
    
    panel.add(hide, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
    hideForGroupsPanel.setBorder(BorderFactory.createTitledBorder("Скрыт в веб-статистике для групп договоров"));
    panel.add(hideForGroupsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));  
    hideForGroupsPanel.add(new JLabel("Режим совпадения:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 5), 0, 0));
    hideForGroupsPanel.add(hideForGroupsModeOr, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
    hideForGroupsPanel.add(hideForGroupsModeAnd, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
    hideForGroupsPanel.add(this.hideForGroups, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    // Grouping makes picking one match mode clear the other.
    final ButtonGroup group = new ButtonGroup();
    
    group.add(hideForGroupsModeOr);
    group.add(hideForGroupsModeAnd);
    
    editorTabPanel.addTab("Видимость", panel);

    //Зависимости
    JPanel dependsPanel =  new JPanel(new GridBagLayout());
    dependsPanel.add(BGSwingUtilites.wrapBorder(dependsList, " Зависит от опций: "), new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
    dependsPanel.add(BGSwingUtilites.wrapBorder(incompatibleList, " Не совместим с опциями: "), new GridBagConstraints(1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
    
    editorTabPanel.addTab("Зависимости", dependsPanel);
    
    BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
    
    JPanel editorPanel = new JPanel(new GridBagLayout());
    editorPanel.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    editorPanel.add(editorTabPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));    
    editorPanel.add(okCancelPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));    
    
    JPanel labelPanel = new JPanel(new GridBagLayout());
    labelPanel.add(new JLabel("Выберите опцию", JLabel.CENTER), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 50, 0, 50), 0, 0));
    rightPanel.add(labelPanel, "info");
    rightPanel.add(editorPanel, "editor");
    
    //левая часть -----------------------------------------------------------
    JPanel leftPanel = new JPanel(new GridBagLayout());
    leftPanel.setBorder(new BGTitleBorder(" Тарифные опции "));
    optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    leftPanel.add(new JScrollPane(optionList), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    JSplitPane mainSplit = new JSplitPane();
    mainSplit.setBorder(null);
    mainSplit.setDividerSize(5);
    // Gives the option list an initial width of 300 pixels.
    mainSplit.setDividerLocation(300);
    // The "left" and "right" constraints are the JSplitPane side names, so the list goes on the
    // left and the card panel on the right.
    mainSplit.add(leftPanel, "left");
    mainSplit.add(rightPanel, "right");
    
    add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Only a double click opens the editor; a single click just selects an entry.
    optionList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          editItem();
        }
      }
    });
    
    okCancelPanel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the "ok" action command saves; any other command from the button panel is treated
        // as cancel.
        exit(e.getActionCommand().equals("ok"));
      }
    });
  }
  
  /**
   * Loads the lookup lists after the base init. Tariff plans come from the "tariff" module and
   * contract groups from the "contract" module. The same "//groups" node fills both the contract
   * group list and the hide-for-groups list, so both offer identical choices. A failed status
   * leaves the affected list empty.
   */
  public void init(JFrame parent, String module, int mid) {
    super.init(parent, module, mid);
    
    Request req = new Request();
    req.setModule("tariff");
    req.setAction("ListTariffPlans");
    Document doc = getDocument(req);
    if (ClientUtils.checkStatus(this, doc)) {
      ClientUtils.buildList(tariffPlans.getList(), XMLUtils.selectNode(doc, "//tariffPlans"));
    }

    req = getContext().newRequest("ListGroups");
    req.setModuleID(0);
    req.setModule("contract");
    doc = getContext().getDocument(req);
    if (ClientUtils.checkStatus(parentFrame, doc)) {
      ClientUtils.buildList(contractGroups.getList(), XMLUtils.selectNode(doc, "//groups"));
      ClientUtils.buildList(hideForGroups.getList(), XMLUtils.selectNode(doc, "//groups"));
    }
  }
  
  @Override
  public void setData() {      
    Request req = getContext().newRequest("TariffOption", "list");
    Result<TariffOption> result = getContext().getResponseResult(req, TariffOption.class);
    // When the request yields no result, the current list is kept unchanged.
    if(result != null) {
      DefaultListModel listModel = (DefaultListModel)optionList.getModel();
      // Clearing first keeps a reload from duplicating entries.
      listModel.removeAllElements();

      for(TariffOption option : result.getList()) {
        listModel.addElement(option);
      }
    }
  }
  
  /**
   * Fetches the full option list first, because it supplies the dependency candidates. If that
   * fetch fails, the form is hidden and nothing else changes. For id "new" every field is reset.
   * For any other id the option is fetched by id. If that fetch returns null, the fields keep
   * their earlier values and no checklist entry is checked.
   */
  private void editOption() {
    TariffOption option = null;
    Result<TariffOption> options = getContext().getResponseResult(getContext().newRequest("TariffOption", "list"), TariffOption.class);
    if(options == null) {
      cardLayout.show(rightPanel, "info");
      return;
    }
    if(id.equals("new")) {
      List<TariffOptionActivateMode> emptyModeList = Collections.emptyList();
      titleTF.setText("");
      tariffPlans.setListValues("");
      contractGroups.setListValues("");
      activateModes.setData(emptyModeList);
      hide.setSelected(false);
      // A new option starts in ИЛИ mode, so one match mode button is always selected when the form
      // opens.
      hideForGroupsModeOr.setSelected(true);
      hideForGroups.setListValues("");
    } else {
      Request req = getContext().newRequest("TariffOption", "get");
      req.setAttribute("id", id);
      option = getContext().getResponse(req, TariffOption.class);
      if(option != null) {
        titleTF.setText(option.getTitle());
        // Tariff ids are joined into the list-value string, while the contract group bitmasks are
        // turned into enumerations by maskToEnum before being selected.
        tariffPlans.setListValues(Utils.listToString(option.getTariffIdSet()));
        contractGroups.setListValues(Utils.maskToEnum(option.getContractGroups()));
        activateModes.setData(option.getActivateModeList());
        hide.setSelected(option.isHideForWeb());
        // A stored mode of 0 selects ИЛИ; any other value selects И.
        if(option.getHideForContractGroupsMode() == 0) {
          hideForGroupsModeOr.setSelected(true);
        } else {
          hideForGroupsModeAnd.setSelected(true);
        }
        hideForGroups.setListValues(Utils.maskToEnum(option.getHideForContractGroups()));
        // Taking the edited option out of the candidates keeps it off both checklists, as long as
        // TariffOption equality matches the fetched object with its list entry.
        options.getList().remove(option);
      }
    }
    // The checklists are loaded before setSelected below, since selection can only apply to items
    // already in them.
    dependsList.setData(options.getList());
    incompatibleList.setData(options.getList());
    
    // option is null for a new option, so both checklists then open with nothing checked.
    if(option != null) {
      dependsList.setSelected(option.getDepends());
      incompatibleList.setSelected(option.getIncompatible());
    }
    
    cardLayout.show(rightPanel, "editor");
  }
  
  public void newItem() {
    // "new" is the id value that editOption treats as a fresh option, and exit sends it unchanged
    // in the update request.
    id = "new";
    editOption();
  }
  
  public void editItem() {
    TariffOption ob = (TariffOption)optionList.getSelectedValue();
    if(ob != null) {
      // The numeric id is kept as a string so it shares the field with the "new" value.
      id = String.valueOf(ob.getId());
      editOption();
    }
  }
  
  /**
   * Deletes the selected option after a yes/no confirmation, and reloads the list only when the
   * server reports success; with no selection nothing happens.
   */
  public void deleteItem() {
    TariffOption ob = (TariffOption)optionList.getSelectedValue();
    if(ob != null) {
      if(JOptionPane.showConfirmDialog(this, "Удалить опцию?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        Request req = getContext().newRequest("TariffOption", "delete");
        req.setAttribute("id", ob.getId());
        
        if(ClientUtils.checkStatus(getContext().getDocument(req))) {
          setData();
        }
      }
    }
  }
  
  /**
   * Saves when save is true, otherwise just closes the form. A blank title shows an error and
   * returns before any request or reload, leaving the editor open for correction.
   */
  private void exit(boolean save) {
    if(save) {
      if(Utils.isBlankString(titleTF.getText())) {
        JOptionPane.showMessageDialog(this, "Введите название.", "Ошибка", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      Request req = getContext().newRequest("TariffOption", "update");
      req.setAttribute("id", id);
      req.setAttribute("title", titleTF.getText());
      req.setAttribute("tariff_ids", tariffPlans.getListValues());
      req.setAttribute("contractGroups", contractGroups.getValue());
      // The activation modes editor supplies its own encoded mode list.
      req.setAttribute("mode_list", activateModes.getData());
      req.setAttribute("depends", Utils.listToString(dependsList.getSelectedIds()));
      req.setAttribute("incompatible", Utils.listToString(incompatibleList.getSelectedIds()));
      // Boolean choices travel as "1" or "0" strings.
      req.setAttribute("hideForWeb", hide.isSelected() ? "1" : "0");
      req.setAttribute("hideForWebContractGroupsMode", hideForGroupsModeAnd.isSelected() ? "1" : "0");
      req.setAttribute("hideForWebContractGroups", hideForGroups.getValue());
      
      // The editor is hidden only on a successful save; on a failed status it stays open with the
      // entered values.
      if(ClientUtils.checkStatus(this, getDocument(req))) {
        cardLayout.show(rightPanel, "info");
      }
    } else {
      cardLayout.show(rightPanel, "info");
    }
    
    // Cancel and every save past the title check reload the list, so new or renamed options
    // appear.
    setData();
  }
}
