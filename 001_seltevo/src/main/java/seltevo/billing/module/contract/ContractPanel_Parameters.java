/*
 * Builds the contract editor's parameters view: a tree table of contract sections on the left, a
 * card panel on the right showing the sub-panel for the selected node, and a header with a title
 * button, a read-only id field, a hidden-flag checkbox and a period control. The constructor
 * builds the tree in the order given by a setup key and merges in plugin-supplied nodes. setData
 * fetches contract info from the server, and setDocument writes its attributes into node values
 * and rebuilds child lists. A tree selection swaps the right-hand card on the event thread and
 * initialises the chosen sub-panel. That sub-panel, held in subPanelCurrent, then receives
 * newItem, editItem, deleteItem and any unrecognised action command.
 */
package seltevo.billing.module.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTreeNode;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.common.table.tree.TreeTableModel;
import seltevo.billing.module.contract.status.ContractSubPanel_Status;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;

/**
 * Serves as its own listener for header button and checkbox actions, for date changes from the
 * period control and for contract-tree update events on the event bus.
 */
public class ContractPanel_Parameters extends ContractPanel implements ActionListener, PropertyChangeListener, EventSubscriber<UpdateContractTreeEvent> {

	/**
	 * Two columns: the tree column and a String value column, both with blank headers. The element
	 * factory returns null, so the model builds no nodes from XML and every node here is added by
	 * hand.
	 */
	private DefaultTreeTableModel<BGTreeNode> model = new DefaultTreeTableModel<BGTreeNode>(new BGTreeNode("root", null), new String[] { " ", " " },
			new Class[] { TreeTableModel.class, String.class }, new DefaultTreeTableModel.GetTreeNodeFromElement<BGTreeNode>() {
		@Override
		public BGTreeNode getFromElement(Element el) {
			return null;
		}
	}) {
		@Override
		public boolean isCellEditable(Object node, int column) {
			// Only a BGTreeNode that reports isEditable gets an editable cell; any other object in
			// the tree is read-only.
			if (node instanceof BGTreeNode && ((BGTreeNode) node).isEditable()) {
				return true;
			} else {
				return false;
			}
		}
	};
	private BGTreeTable tree = new BGTreeTable(model);
	/**
	 * Holds the first node passed to setCurrentNode during construction, then the node of each
	 * later selection; balanceModeChanged compares against it to avoid reselecting.
	 */
	private BGTreeNode currentNode = null;
	private BGTreeNode treeTopNode;
	/**
	 * Each section field is assigned only when its key appears in the configured order and
	 * otherwise stays null; setDocument guards mode and face with null checks.
	 */
	private BGTreeNode parameters;
	private BGTreeNode objects;
	private BGTreeNode hierarchy;

	private BGTreeNode status;
	private BGTreeNode limit;
	private BGTreeNode mode;
	private BGTreeNode face;
	private BGTreeNode web;
	private BGTreeNode groups;
	private BGTreeNode tariff;
	private BGTreeNode modules;
	private BGTreeNode subContracts;
	private BGTreeNode script;
	private BGTreeNode memo;
	private BGTreeNode bonus;
	private BGTreeNode balance;
	/**
	 * The five balance children carry a "mode" attribute of 3, 0, 2, 1 and 4, and all six balance
	 * nodes share one group list.
	 */
	private BGTreeNode balance_3;
	private BGTreeNode balance_0;
	private BGTreeNode balance_2;
	private BGTreeNode balance_1;
	private BGTreeNode balance_4;
	/**
	 * Created lazily the first time a response carries a non-empty outSaldo, then kept and reused
	 * by later reloads.
	 */
	private BGTreeNode balance_OutSaldo;
	private BGControlPanelPeriod contractPeriod = new BGControlPanelPeriod();
	private CardLayout cardLayout1 = new CardLayout();
	/**
	 * Sub-panels are swapped in here through cardLayout1, both by showPanel and by
	 * node.actionPerformed in tree_valueChanged.
	 */
	private JPanel rightPanel = new JPanel(cardLayout1);

	private JCheckBox cbDel = new JCheckBox("Скрытый");
	private JPanel paramPanel = new JPanel();
	private BGButton titleChange = null;
	private BGTextField contractId = null;

	/**
	 * Maps resource-resolved plugin keys to node instances; words of the configured order are
	 * looked up here when they name no built-in section.
	 */
	private Map<String, BGTreeNode> treeNodeMap = new HashMap<String, BGTreeNode>();

	/**
	 * If jbInit throws, the stack trace is printed and construction goes on with whatever layout
	 * was built.
	 */
	public ContractPanel_Parameters(ContractEditor editor) {
		init(editor);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must be set before the order loop, because addTreeNode attaches every section to
		// treeTopNode.
		treeTopNode = model.getRoot();

		// Each "treeNode" element gives a key, resolved through the plugin's resources, and a
		// class name that is instantiated with its no-argument constructor. An instance is kept
		// only if it is both a BGTreeNode and a ContractTreeNodeInterface. A failing element is
		// printed and skipped, and a repeated key replaces the earlier node.
		for (BGPlugInElement extension : BGPluginManagerClient.getManager_2().extensionListForPoint(ContractPanel_Parameters.class.getCanonicalName())) {
			Element extensionElement = extension.getElement();
			BGPluginClient plugin = (BGPluginClient) extension.getPlugin();
			NodeList list = extensionElement.getElementsByTagName("treeNode");
			for (int index = 0; index < list.getLength(); index++) {
				Element treeNode = (Element) list.item(index);
				try {
					String key = plugin.getResourceString(treeNode.getAttribute("key"));
					String className = treeNode.getAttribute("class");
					Object node = null;
					node = Class.forName(className).newInstance();
					if (node instanceof BGTreeNode && node instanceof ContractTreeNodeInterface) {
						treeNodeMap.put(key, (BGTreeNode) node);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The order is split on single spaces, so a double space yields an empty word. That word,
		// like any other unmatched word, adds nothing.
		String treeNodeOrder = setup.get("dbinfo.contract.tree.order", "parameters objects hierarchy status limit mode face balance " + "tariff modules web groups script addAction memo bonus");
		String[] treeNodeOrderArray = treeNodeOrder.split(" ");

		for (String treeNodeName : treeNodeOrderArray) {
			treeNodeName = treeNodeName.trim();
			if ("parameters".equals(treeNodeName)) {
				parameters = addTreeNode("Параметры договора", "", ContractSubPanel_Parameters.class);
				// setCurrentNode keeps only its first argument, so the first section in the order
				// becomes the initially shown panel; with an order of "balance parameters" the
				// balance panel is shown first.
				setCurrentNode(parameters);
			} else if ("objects".equals(treeNodeName)) {
				objects = addTreeNode("Объекты договора", "", ContractSubPanel_Objects.class);
				setCurrentNode(objects);
			} else if ("hierarchy".equals(treeNodeName)) {
				hierarchy = addTreeNode("Иерархия договоров", "", ContractSubPanel_Hierarchy.class);
				setCurrentNode(hierarchy);
			} else if ("status".equals(treeNodeName)) {
				status = addTreeNode("Статус", "", ContractSubPanel_Status.class);
				setCurrentNode(status);
			} else if ("limit".equals(treeNodeName)) {
				limit = addTreeNode("Лимит", "", ContractSubPanel_Limit.class);
				setCurrentNode(limit);
			} else if ("mode".equals(treeNodeName)) {
				mode = addTreeNode("Режим", "", ContractSubPanel_Mode.class);
				setCurrentNode(mode);
			} else if ("face".equals(treeNodeName)) {
				face = addTreeNode("Лицо", "", ContractSubPanelFace.class);
				setCurrentNode(face);
			} else if ("groups".equals(treeNodeName)) {
				groups = addTreeNode("Группы", "", ContractSubPanel_Group.class);
				setCurrentNode(groups);
			} else if ("balance".equals(treeNodeName)) {
				// The parent balance node carries mode "3", the same mode as its incoming-balance
				// child. The group list holds the parent and all five children and is attached to
				// each of them once they are built.
				List<BGTreeNode> balanceGroupList = new ArrayList<BGTreeNode>();
				balance = addTreeNode("Баланс", "", ContractSubPanel_Balance.class);
				balance.setAttribute("mode", "3");
				balanceGroupList.add(balance);
				balance_3 = new BGTreeNode("Входящий остаток", "", ContractSubPanel_Balance.class);
				balance_3.setAttribute("mode", "3");
				balanceGroupList.add(balance_3);
				balance.addChild(balance_3);
				balance_0 = new BGTreeNode("Приход", "", ContractSubPanel_Balance.class);
				balance_0.setAttribute("mode", "0");
				balanceGroupList.add(balance_0);
				balance.addChild(balance_0);
				balance_2 = new BGTreeNode("Наработка", "", ContractSubPanel_Balance.class);
				balance_2.setAttribute("mode", "2");
				balanceGroupList.add(balance_2);
				balance.addChild(balance_2);
				balance_1 = new BGTreeNode("Расход", "", ContractSubPanel_Balance.class);
				balance_1.setAttribute("mode", "1");
				balanceGroupList.add(balance_1);
				balance.addChild(balance_1);
				balance_4 = new BGTreeNode("Исходящий остаток", "", ContractSubPanel_Balance.class);
				balance_4.setAttribute("mode", "4");
				balanceGroupList.add(balance_4);
				balance.addChild(balance_4);
				setCurrentNode(balance);
				balance.setGroupNode(balanceGroupList);
				balance_0.setGroupNode(balanceGroupList);
				balance_1.setGroupNode(balanceGroupList);
				balance_2.setGroupNode(balanceGroupList);
				balance_3.setGroupNode(balanceGroupList);
				balance_4.setGroupNode(balanceGroupList);
			} else if ("tariff".equals(treeNodeName)) {
				tariff = addTreeNode("Тарифные планы", "", ContractSubPanel_TariffPlan.class);
				setCurrentNode(tariff);
			} else if ("modules".equals(treeNodeName)) {
				// A mid of "-1" marks the folder itself. Module entries added in setDocument carry
				// the server's id, which tree_valueChanged reads back.
				modules = addTreeNode("Модули", "", ContractSubPanel_Modules.class, "folder_brick");
				modules.setAttribute("mid", "-1");
				setCurrentNode(modules);
			} else if ("web".equals(treeNodeName)) {
				web = addTreeNode("Web", "", ContractSubPanel_WebStat.class);
				// Web gets three fixed children that are not rebuilt by setDocument.
				web.addChild(new BGTreeNode("Пароль статистики", "", ContractSubPanel_Password.class));
				web.addChild((new BGTreeNode("Управление лимитом", "", ContractSubPanel_LimitManage.class)));
				web.addChild(new BGTreeNode("Рассылки", "", ContractSubPanelDispatch.class));
				setCurrentNode(web);
			} else if ("script".equals(treeNodeName)) {
				script = addTreeNode("Скрипт поведения", "", ContractSubPanel_Script.class);
				setCurrentNode(script);
			} else if ("addAction".equals(treeNodeName)) {
				setCurrentNode(addTreeNode("Доп. действия", "", ContractSubPanel_Additional.class));
			} else if ("memo".equals(treeNodeName)) {
				memo = addTreeNode("Примечания", "", ContractSubPanel_Memo.class, "note");
				setCurrentNode(memo);
			} else if (treeNodeMap.containsKey(treeNodeName)) {
				// Plugin nodes are attached directly under the root, in the position of their word
				// in the order.
				treeTopNode.addChild(treeNodeMap.get(treeNodeName));
				model.fireTreeStructureChanged(treeTopNode);
			}
		}

		model.fireTreeStructureChanged(balance_3);
		model.fireTreeStructureChanged(balance_4);

		// Visualization
		tree.getTree().setRootVisible(false);
		// Single selection means each selection event has one lead path, which tree_valueChanged
		// relies on.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Shows and loads the initial panel directly, before the selection listener exists, so
		// this first display does not go through tree_valueChanged or set subPanelCurrent.
		ContractSubPanel comp = showPanel(currentNode);
		comp.setData();
		tree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				tree_valueChanged(e);
			}
		});

		// Fires the listener just installed, so tree_valueChanged sets currentNode and, on a later
		// event-thread pass, subPanelCurrent for the parameters node.
		tree.getTree().getSelectionModel().setSelectionPath(new TreePath(parameters.getPath()));

		// Подписка на событие обновления дерева договора
		EventBus.subscribe(UpdateContractTreeEvent.class, this);
	}

	/**
	 * Lays out a top row with a titled box holding the stretching title button and the id field,
	 * plus the period control beside it. The centre holds a split pane with the tree and checkbox
	 * on the left and the card panel on the right.
	 */
	private void jbInit() throws Exception {
		JScrollPane treeScroll = new JScrollPane(tree);

		paramPanel.setLayout(new GridBagLayout());

		// Date edits in the period control arrive in propertyChange as "date1" and "date2" events.
		contractPeriod.addPropertyChangeListener(this);

		JPanel jPanel2;

		// actionPerformed opens the title editor dialog on the "titleChange" command.
		titleChange = new BGButton("", "titleChange", this);
		titleChange.setToolTipText("Номер договора [ комментарий ]");
		cbDel.setActionCommand("cbDel");
		cbDel.addActionListener(this);

		// Установка размера шрифта кнопки заголовка на +3 к текущему размеру
		Font font = titleChange.getFont();
		// Fonts under 12 points also become bold: an 11-point font becomes 14-point bold, while a
		// 12-point font becomes 15-point and keeps its style.
		if (font.getSize() < 12) {
			titleChange.setFont(font.deriveFont(Font.BOLD, font.getSize() + 3.0F));
		} else {
			titleChange.setFont(font.deriveFont(font.getSize() + 3.0F));
		}

		titleChange.setHorizontalAlignment(SwingConstants.LEFT);

		// Filled with cid in setDocument; five columns is enough width for the id.
		contractId = new BGTextField();
		contractId.setEditable(false);
		contractId.setColumns(5);
		contractId.setHorizontalAlignment(SwingConstants.CENTER);
		contractId.setToolTipText("ID договора");

		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		treeScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		BGSplitPane splitPane = new BGSplitPane(BGSplitPane.HORIZONTAL_SPLIT, paramPanel, rightPanel);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setDividerSize(5);

		JPanel topPanel = new JPanel(new GridBagLayout());

		jPanel2 = new JPanel(new GridBagLayout());
		jPanel2.setBorder(new BGTitleBorder(" Договор "));
		jPanel2.add(titleChange, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jPanel2.add(contractId, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		topPanel.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		topPanel.add(contractPeriod, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		paramPanel.add(treeScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		paramPanel.add(cbDel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The split pane honours minimum sizes, so the divider cannot squeeze the card panel below
		// 100 by 100.
		rightPanel.setMinimumSize(new Dimension(100, 100));
		setLayout(new BorderLayout(0, 3));

		add(topPanel, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);

		revalidate();
	}

	@Override
	public void setData() {
		// Sends a ContractInfo request for cid, applies the reply, and only then reloads the
		// active sub-panel, which is skipped while subPanelCurrent is still null.
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ContractInfo");
		request.setContractID(cid);
		setDocument(TransferManager.getDocument(request, this));
		if (subPanelCurrent != null) {
			subPanelCurrent.setData();
		}
	}

	@Override
	public void setDocument(Document doc) {
		// When the status check fails, nothing in the header or the tree is changed.
		if (ClientUtils.checkStatus(this, doc)) {
			contractId.setText(String.valueOf(cid));
			Element contract = XMLUtils.selectElement(doc, "//contract");
			String temp;
			// A missing "del" attribute counts as "0". setSelected fires no ActionEvent, so a
			// reload never sends SetDelContract.
			cbDel.setSelected("1".equals(XMLUtils.getAttribute(contract, "del", "0")));
			temp = XMLUtils.getAttribute(contract, "title", "");
			String comment = XMLUtils.getAttribute(contract, "comment", "");
			// A title "A-17" with no comment shows as "A-17 [  ]".
			titleChange.setText(temp + " [ " + comment + " ]");
			editor.setContractTitle(temp);
			status.setValue(contract.getAttribute("status"));

			String contractPeriodFrom = XMLUtils.getAttribute(contract, "date1", null);
			contractPeriod.setDateString1(contractPeriodFrom);
			String contractPeriodTo = XMLUtils.getAttribute(contract, "date2", null);
			contractPeriod.setDateString2(contractPeriodTo);

			limit.setValue(XMLUtils.getAttribute(contract, "limit", "0"));
			status.setValue(contract.getAttribute("status"));
			objects.setValue(contract.getAttribute("objects"));
			memo.setValue(contract.getAttribute("comments"));

			// A DOM attribute read returns "" when the attribute is absent, so the comparisons
			// below do not meet null. A value matching no branch leaves the previous hierarchy
			// text in place.
			temp = contract.getAttribute("hierarchy");

			if (temp.equals("super")) {
				String dep = XMLUtils.getAttribute(contract, "hierarchyDep", null);
				String indep = XMLUtils.getAttribute(contract, "hierarchyIndep", null);
				// A missing hierarchyDep or hierarchyIndep becomes the text "null" in the value,
				// for example "...: 2/null".
				hierarchy.setValue("супер: " + dep + "/" + indep);
			} else if (temp.equals("independent")) {
				hierarchy.setValue("");
			} else if (temp.equals("depend_sub")) {
				hierarchy.setValue("з.суб.");
			} else if (temp.equals("independ_sub")) {
				hierarchy.setValue("н.суб.");
			}

			if (mode != null) {
				// Only "0", or a missing attribute, selects the credit label; any other value
				// selects debit.
				mode.setValue("0".equals(XMLUtils.getAttribute(contract, "mode", "0")) ? "кредит" : "дебет");
			}

			if (face != null) {
				face.setValue("0".equals(XMLUtils.getAttribute(contract, "fc", "0")) ? "Физическое" : "Юридическое");
			}

			Node info = XMLUtils.selectNode(doc, "//info");
			// Modules, groups, tariffs, scripts and balance figures are rebuilt only when info has
			// children; otherwise their previous children and values remain.
			if (info.hasChildNodes()) {

				// Модули
				modules.removeChilds();
				// The removal is announced before new children are added, so the view drops old
				// entries first.
				model.fireTreeStructureChanged(modules);
				Node modulesNode = XMLUtils.selectNode(doc, "//modules");
				if ((modulesNode != null) && modulesNode.hasChildNodes()) {
					NodeList modList = modulesNode.getChildNodes();
					int ii = modList.getLength();
					for (int i = 0; i < ii; i++) {
						// Each module gets a title (default "?"), a status value ("" when absent),
						// a mid (default "-1") and a package; tree_valueChanged reads mid and
						// package back when the node is selected.
						Element item = (Element) modList.item(i);
						temp = XMLUtils.getAttribute(item, "title", "?");
						String status = XMLUtils.getAttribute(item, "status", null);
						if (status == null) {
							status = "";
						}

						BGTreeNode newModule = new BGTreeNode(temp, status, ContractSubPanel_Module.class, "brick");

						// запоминаем ID модуля
						newModule.setAttribute("mid", XMLUtils.getAttribute(item, "id", "-1"));
						// устанавливаем аттрибут пакета класса модуля
						newModule.setAttribute("package", item.getAttribute("package"));

						// добавляем запись
						modules.addChild(newModule);
						model.fireTreeStructureChanged(newModule);
					}
				}

				// другие вкладки
				NodeList list = info.getChildNodes();
				// Each child of info is dispatched by its element name; names matching no branch
				// are ignored.
				for (int i = 0; i < list.getLength(); i++) {
					Element node = (Element) list.item(i);
					String nodeName = node.getNodeName();



					if ("groups".equals(nodeName)) {
						groups.removeChilds();
						model.fireTreeStructureChanged(groups);
						NodeList list1 = node.getChildNodes();
						int cnt = list1.getLength();
						for (int j = 0; j < cnt; j++) {
							Node nodeItem = list1.item(j);
							String groupTitle = XMLUtils.getAttribute((Element) nodeItem, "title", "?");
							BGTreeNode groupNode = new BGTreeNode(groupTitle, "", null);
							groups.addChild(groupNode);
							model.fireTreeStructureChanged(groupNode);
						}
					} else if ("tariff".equals(nodeName)) {
						tariff.removeChilds();
						model.fireTreeStructureChanged(tariff);
						// getElementsByTagName returns every "item" descendant, not only the
						// direct children.
						NodeList childs = node.getElementsByTagName("item");
						int cnt = childs.getLength();
						for (int k = 0; k < cnt; k++) {
							Element item = (Element) childs.item(k);
							BGTreeNode tariffNode = new BGTreeNode(item.getAttribute("title"), "");
							tariff.addChild(tariffNode);
							model.fireTreeStructureChanged(tariffNode);
						}
					} else if ("script".equals(nodeName)) {
						script.removeChilds();
						model.fireTreeStructureChanged(script);
						NodeList childs = node.getElementsByTagName("item");
						int cnt = childs.getLength();
						for (int k = 0; k < cnt; k++) {
							Element item = (Element) childs.item(k);
							BGTreeNode scriptNode = new BGTreeNode(item.getAttribute("title"), "");
							script.addChild(scriptNode);
							model.fireTreeStructureChanged(scriptNode);
						}
					} else if ("balance".equals(nodeName)) {
						int yy = Utils.parseInt(XMLUtils.getAttribute(node, "yy", "-1"));
						int mm = Utils.parseInt(XMLUtils.getAttribute(node, "mm", "-1"));
						// The title changes only for a positive year and a month from 1 to 12; mm
						// 12 reads monthNames[11]. A missing value parses to -1 and leaves the
						// previous title.
						if ((yy > 0) && (mm > 0) && (mm <= 12)) {
							balance.setTitle("Баланс (" + TimeUtils.monthNames[mm - 1] + " " + yy + ")");
						}

						// summa1 to summa5 feed the nodes with modes 3, 0, 2, 1 and 4 in turn, and
						// each missing sum shows "0".
						balance_3.setValue(XMLUtils.getAttribute(node, "summa1", "0"));
						balance_0.setValue(XMLUtils.getAttribute(node, "summa2", "0"));
						balance_2.setValue(XMLUtils.getAttribute(node, "summa3", "0"));
						balance_1.setValue(XMLUtils.getAttribute(node, "summa4", "0"));
						balance_4.setValue(XMLUtils.getAttribute(node, "summa5", "0"));

						String outSaldo = XMLUtils.getAttribute(node, "outSaldo", null);
						// The outgoing-saldo node shares mode "4" with balance_4. A later response
						// without outSaldo leaves its last value displayed.
						if (Utils.notEmptyString(outSaldo)) {
							if (balance_OutSaldo == null) {
								balance_OutSaldo = new BGTreeNode("Исходящее сальдо", "", ContractSubPanel_Balance.class);
								balance_OutSaldo.setAttribute("mode", "4");
								balance.addChild(balance_OutSaldo);
							}
							balance_OutSaldo.setValue(outSaldo);
						}
					}
				}
			}

			// Node-changed events repaint the new values; the structure events that follow redraw
			// the balance branch.
			model.fireTreeNodeChanged(balance);
			model.fireTreeNodeChanged(balance_0);
			model.fireTreeNodeChanged(balance_1);
			model.fireTreeNodeChanged(balance_2);
			model.fireTreeNodeChanged(balance_3);
			model.fireTreeNodeChanged(balance_4);

			if (balance_OutSaldo != null) {
				model.fireTreeNodeChanged(balance_OutSaldo);
			}

			model.fireTreeStructureChanged(balance);
			model.fireTreeStructureChanged(balance_0);
			model.fireTreeStructureChanged(balance_1);
			model.fireTreeStructureChanged(balance_2);
			model.fireTreeStructureChanged(balance_3);
			model.fireTreeStructureChanged(balance_4);

			if (balance_OutSaldo != null) {
				model.fireTreeStructureChanged(balance_OutSaldo);
			}

			model.expand(web);
			model.expand(subContracts);
			model.expand(groups);
			model.expand(tariff);
			model.expand(script);
			model.expand(balance);
			model.expand(modules);

			// Every plugin node in the map is reloaded with the context and cid, including nodes
			// whose key was left out of the order. One node's exception goes to processException
			// without stopping the rest.
			for (String key : treeNodeMap.keySet()) {
				if (treeNodeMap.get(key) instanceof ContractTreeNodeInterface) {
					try {
						BGTreeNode pluginNode = treeNodeMap.get(key);
						((ContractTreeNodeInterface) pluginNode).setData(getContext(), cid);
					} catch (Exception e) {
						getContext().processException(e);
					}
				}
			}
		}

	}

	private BGTreeNode addTreeNode(String title, String value, Class<? extends ContractSubPanel> clazz) {
		// Adds a section without an icon.
		return addTreeNode(title, value, clazz, null);
	}

	/**
	 * Appends to the root and fires a structure change on the root after each addition.
	 */
	private BGTreeNode addTreeNode(String title, String value, Class<? extends ContractSubPanel> clazz, String icon) {
		BGTreeNode node = new BGTreeNode(title, value, clazz, icon);
		treeTopNode.addChild(node);
		model.fireTreeStructureChanged(treeTopNode);
		return node;
	}

	/**
	 * Behaves the same as the three-argument addTreeNode.
	 */
	private BGTreeNode addTreeNodeForExtention(String title, String value, Class<? extends ContractSubPanel> clazz) {
		BGTreeNode node = new BGTreeNode(title, value, clazz, null);
		treeTopNode.addChild(node);
		model.fireTreeStructureChanged(treeTopNode);
		return node;
	}

	//отслеживаем изменения даты договора
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String propertyName = e.getPropertyName();
		// A change to date1 is sent to the server at once with no prompt.
		if ("date1".equals(propertyName)) {
			updateData("UpdateContractDate1", contractPeriod.getDateString1());
		} else if ("date2".equals(propertyName)) {
			// Changing date2 asks for confirmation first. On any answer but yes, undoDateCalendar2
			// reverts the control and no request is sent.
			int r = JOptionPane.showConfirmDialog(this,
					"Вы уверены, что хотите изменить дату закрытия договора",
					"Предупреждение", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (r != JOptionPane.YES_OPTION) {
				contractPeriod.undoDateCalendar2();
				return;
			}
			updateData("UpdateContractDate2", contractPeriod.getDateString2());
		}
	}

	private void tree_valueChanged(TreeSelectionEvent e) {
		// A selection cleared to no path gives a null node, and the event is ignored.
		final BGTreeNode node = e.getNewLeadSelectionPath() != null ? (BGTreeNode)e.getNewLeadSelectionPath().getLastPathComponent() : null;
		if(node != null) {
			currentNode = node;
			// currentNode changes at once, but the card swap and panel initialisation are deferred
			// until the selection event has finished.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					ContractSubPanel comp = node.actionPerformed(e, rightPanel, cardLayout1, editor);
					if(comp != null) {
						subPanelCurrent = comp;
						String mode = (String)node.getAttribute("mode");
						String mid = (String)node.getAttribute("mid");
						// Module nodes get their panel reinitialised with the node's mid and
						// package and are then reloaded.
						if(mid != null && comp instanceof ContractSubPanel_Module) {
							// переинициализация модуля
							ContractSubPanel_Module cspm = (ContractSubPanel_Module)comp;
							cspm.init(parentFrame, cspm.getModule(), Utils.parseInt(mid), (String)node.getAttribute("package"));
							cspm.setData();
						} else if(mode != null && comp instanceof ContractSubPanel_Balance) {
							ContractSubPanel_Balance cspb = (ContractSubPanel_Balance)comp;
							cspb.init(parentFrame, cspb.getModule(), 0);
							((ContractSubPanel_Balance)comp).setMode(mode, ContractPanel_Parameters.this);
						} else {
							comp.init(parentFrame, comp.getModule(), 0);
							comp.setData();
						}

					}
				}

			});
		}
	}

	/**
	 * Maps a balance mode to its node and selects it, which runs tree_valueChanged. Mode "3"
	 * selects the parent unless balance_3 is current, and mode "4" selects balance_4 unless the
	 * outgoing-saldo node is current, since those pairs share a mode. For example, mode "0" while
	 * the parent is current selects balance_0.
	 */
	public void balanceModeChanged(String mode) {
		if (mode != null) {
			BGTreeNode node = null;
			if (mode.equals("3")) {
				if (currentNode != balance_3) {
					node = balance;
				}
			} else if (mode.equals("0")) {
				node = balance_0;
			} else if (mode.equals("2")) {
				node = balance_2;
			} else if (mode.equals("1")) {
				node = balance_1;
			} else if (mode.equals("4") && (currentNode != balance_OutSaldo)) {
				node = balance_4;
			}

			// Skipping the current node avoids a repeated selection event for the panel already
			// shown.
			if (node != null && node != currentNode) {
				tree.getTree().setSelectionPath(new TreePath(node.getPath()));
			}
		}
	}

	/**
	 * Null until the first deferred selection has run; the three item methods below call it
	 * without a null check.
	 */
	ContractSubPanel subPanelCurrent = null;

	@Override
	public void newItem() {
		subPanelCurrent.newItem();
	}

	@Override
	public void editItem() {
		subPanelCurrent.editItem();
	}

	@Override
	public void deleteItem() {
		subPanelCurrent.deleteItem();
	}

	private ContractSubPanel showPanel(BGTreeNode treeNode) {
		// Lets the node place its component in the card panel and returns the sub-panel it shows.
		return treeNode.showComponent(rightPanel, cardLayout1, editor);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		if ("titleChange".equals(actionCommand)) {
			// setData runs after setVisible returns, so the header reflects any title or comment
			// saved in the dialog.
			ContractTitleEditorDialog dialog = new ContractTitleEditorDialog(parentFrame, cid);
			dialog.setVisible(true);
			setData();
		} else if ("cbDel".equals(actionCommand)) {
			Request request = new Request();
			request.setModule("contract");
			request.setAction("SetDelContract");
			// The confirmation is asked only when checking the box. Declining unchecks it and
			// sends "0", and unchecking sends "0" without asking.
			if(cbDel.isSelected() && (JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите сделать договор скрытым?", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
				request.setAttribute("del", cbDel.isSelected() ? "1" : "0");
			} else {
				cbDel.setSelected(false);
				request.setAttribute("del", cbDel.isSelected() ? "1" : "0");
			}
			request.setContractID(cid);
			// Only the status of the reply is checked; the view is not reloaded afterwards.
			ClientUtils.checkStatus(this, TransferManager.getDocument(request, this));
		} else if ("refresh".equals(actionCommand)){
			setData();
		} else {
			// Any command not handled here goes to the active sub-panel.
			subPanelCurrent.actionPerformed(event);
		}
	}

	private void setCurrentNode(BGTreeNode treeNode) {
		// The first call wins; the constructor's later calls leave currentNode unchanged.
		if (currentNode == null) {
			currentNode = treeNode;
		}
	}

	@Override
	public void onEvent(UpdateContractTreeEvent event) {
		// Events for other contracts are ignored; a matching cid triggers a full setData reload.
		if(event.getCid() == cid){
			setData();
		}
	}

    /**
     * Delegates to the period control, so the dates reflect its current state, including unsent
     * edits.
     */
    public Period getContractPeriod() {
        return contractPeriod.getPeriod();
    }

}
