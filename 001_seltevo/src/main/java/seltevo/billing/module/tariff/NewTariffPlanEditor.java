/*
 * Swing editor for tariff plans: a filterable list sits on the left, and the right side is a card
 * panel that shows either a prompt or the editor tabs with the plan's title, used flag, contract
 * filter and tariff tree. Each server exchange builds a Request for the "tariff" module and sends
 * it through getDocument, and most replies are checked with ClientUtils.checkStatus. Selecting a
 * list entry stores its id in tpid, and setTariffPlanData then fills the editor from the
 * TariffPlanInfo reply. Copy, delete and apply all end by rebuilding the list with setData, and
 * updateTariff saves whatever plan tpid names at that moment.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class NewTariffPlanEditor extends BGTabPanel
{
	private String tpid = null; /// !< id тарифного плана

	/**
	 * Card container driven by cardLayout1, holding the "editor" card (the tabbed editor) and the
	 * "info" card (the prompt to pick a plan).
	 */
	private JPanel rightPanel = new JPanel();

	private JTextField tariffPlanTitle = new JTextField(); /// !< Название редактируемого тарифного плана
	private JCheckBox isUsedCheckBox = new JCheckBox(); /// !< Чекбокс используется/неиспользуется тарифный план
	private JComboBox usedFilterComboBox = new JComboBox(); /// !< Комбо-бокс для фильтра
	private JButton copyTariff = new JButton(ClientUtils.getIcon("copy"));
	private JButton physButton = new JButton("Физическое"); /// !< Кнопка выбора для лица "Физическое"
	private JButton urButton = new JButton("Юридическое"); /// !< Кнопка выбора для лица "Юридическое"
	private JButton allFaceButton = new JButton("Любое"); /// !< Кнопка выбора для лица "Любое"
	private int currentFace = 0; /// !< Текущее значение тарифного плана (0 - любое, 1 - физическое, 2 - юридическое)
	private BGTextField maskText = new BGTextField(); /// !< Маска тарифного плана: текстовое поле для ввода значения
	private BGControlPanelListSelect contractGroupTable = new BGControlPanelListSelect(); /// !< Таблица с группами договоров

	private CardLayout cardLayout1 = new CardLayout();
	private JSplitPane mainSplit = new JSplitPane();
	private JList tariffList = new JList();
	/**
	 * Switches treePanelContainer between the "tree" card, used when the plan has a tree, and the
	 * empty "nothing" card.
	 */
	private CardLayout cardLayout2 = new CardLayout();
	private JPanel treePanel = new JPanel();
	private JPanel treePanelContainer = new JPanel();

	public NewTariffPlanEditor(JFrame parentFrame)
	{
		super("newTariffPlanEditor", "Редактор тарифных планов");

		this.parentFrame = parentFrame;
		module = "tariff";

		try
		{
			// A failure while building the UI is only printed, and construction continues with the
			// list load below.
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// The filter combo box already has its first item selected here, so the first load sends
		// showUsed "2" and lists all plans.
		setData();
		cardLayout1.show(rightPanel, "info");

		tariffList.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// If we press "ctrl-i"
				if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I)
				{
					ListItem li = (ListItem)tariffList.getSelectedValue();
					if(li != null)
					{
						JOptionPane.showMessageDialog(NewTariffPlanEditor.this, "Код = "+(String)li.getAttribute("id"), "Код тарифного плана", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		});
	}

	/**
	 * Метод инициализации графических объектов.
	 */
	private void jbInit() throws Exception
	{
		// With init false, the fillTable call made further down also loads the full list of
		// contract groups, not only the plan's selection.
		init = false;

		JPanel leftPanel = new JPanel();
		JPanel emptyLabelPanel = new JPanel();
		JTabbedPane mainTab = new JTabbedPane();
		JPanel preferencesPanel = new JPanel();
		JPanel treeParamsPanel = new JPanel();

		mainTab.add(preferencesPanel, "Основные настройки");
		mainTab.add(treeParamsPanel,"Дерево");
		JLabel jLabel1 = new JLabel();
		JPanel titlePanel = new JPanel();
		JScrollPane listScroll = new JScrollPane();

		setSize(new Dimension(795, 283));
		setLayout(new GridBagLayout());

		mainSplit.setBorder(null);
		mainSplit.setDividerSize(5);

		leftPanel.setLayout(new GridBagLayout());
		leftPanel.setBorder(new BGTitleBorder(" Тарифные планы "));

		// The cards "editor" and "info" are added later in this method; the constructor shows
		// "info" once it finishes.
		rightPanel.setLayout(cardLayout1);
		emptyLabelPanel.setLayout(new GridBagLayout());
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("Выберите тарифный план");
		treeParamsPanel.setLayout(new GridBagLayout());
		preferencesPanel.setLayout(new GridBagLayout());

		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBorder(new BGTitleBorder(" Тарифный план "));

		/****************** Левая колонка **********************/

		tariffList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				tariffList_valueChanged(e);
			}
		});
		// Single selection lets tariffList_valueChanged rely on getSelectedValue naming exactly
		// one plan.
		tariffList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		/****************** Правая колонка **********************/

		tariffPlanTitle.setMinimumSize(new Dimension(275, 24));
		tariffPlanTitle.setOpaque(true);
		tariffPlanTitle.setPreferredSize(new Dimension(200, 24));
		treePanelContainer.setLayout(cardLayout2);
		treePanel.setLayout(new GridBagLayout());

		/****************** Размещение элементов **********************/

		add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainSplit.add(leftPanel, "left");
			// This new combo box replaces the one made by the field initialiser, and setData reads
			// from this one.
			usedFilterComboBox = new JComboBox();
				// The numeric value of each item goes to the server as showUsed: 2 for all plans,
				// 1 for used ones, 0 for unused ones.
				usedFilterComboBox.addItem(new ComboBoxItem(2, "Показать все"));
				usedFilterComboBox.addItem(new ComboBoxItem(1, "Показать используемые"));
				usedFilterComboBox.addItem(new ComboBoxItem(0, "Показать не используемые"));
				// Because the listener is attached after the three items are added, selecting the
				// first item while filling does not trigger setData.
				usedFilterComboBox.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setData();
					}
				});

			copyTariff.setMargin(new Insets(2, 2, 2, 2));
			copyTariff.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent actionEvent)
				{
					copyItem();
				}
			});

			// Combo box and copy button share row 0, and the list below spans both columns and
			// takes all spare space.
			leftPanel.add(usedFilterComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0));
			leftPanel.add(copyTariff, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5), 0, 0));
			leftPanel.add(listScroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5), 0, 0));
		mainSplit.add(rightPanel, "right");

            /// ПАНЕЛЬ С РЕДАКТОРОМ ТАРИФОВ

			rightPanel.add(mainTab, "editor");
				preferencesPanel.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
							,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

					titlePanel.add(tariffPlanTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
					// Replaces the field's initial checkbox, so only this labelled instance is
					// laid out and read by updateTariff.
					isUsedCheckBox = new JCheckBox("Используется");
					titlePanel.add(isUsedCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
								,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

					JPanel commitPanel = new JPanel();
					commitPanel.setLayout(new GridBagLayout());

					preferencesPanel.add(commitPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

					JButton commitButton = new JButton("Применить");
					commitButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							updateTariff();
						}
					});

					commitPanel.add(commitButton, new GridBagConstraints(0, 0,  1, 2, 1.5, 0.0
								,GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

					JPanel filterPanel = new JPanel();
					filterPanel.setLayout(new GridBagLayout());
					filterPanel.setBorder(new BGTitleBorder(" Фильтр по договору "));
					preferencesPanel.add(filterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

					JPanel fizYurPanel = new JPanel();
						// New instances replace the field initialisers, and the listeners below
						// refer to the fields, so they colour these laid-out buttons.
						physButton = new JButton("Физическое");
						urButton = new JButton("Юридическое");
						allFaceButton = new JButton("Любое");

						physButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								// The chosen face button is painted GRAY and the other two
								// lightGray; setTariffPlanData repeats the same scheme when a plan
								// loads.
								currentFace = 1;
								physButton.setBackground(Color.GRAY);
								urButton.setBackground(Color.lightGray);
								allFaceButton.setBackground(Color.lightGray);
							}
						});

						urButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								currentFace = 2;
								physButton.setBackground(Color.lightGray);
								urButton.setBackground(Color.GRAY);
								allFaceButton.setBackground(Color.lightGray);
							}
						});

						allFaceButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								currentFace = 0;
								physButton.setBackground(Color.lightGray);
								urButton.setBackground(Color.lightGray);
								allFaceButton.setBackground(Color.GRAY);
							}
						});

            			fizYurPanel.setLayout(new GridBagLayout());
						fizYurPanel.setBorder(new BGTitleBorder(" Лицо "));

					fizYurPanel.add(allFaceButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
					fizYurPanel.add(physButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
					fizYurPanel.add(urButton, new GridBagConstraints(2,0 , 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

					filterPanel.add(fizYurPanel, new GridBagConstraints(0,0 , 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

					contractGroupTable.setOpaque(true);
					contractGroupTable.setBorder(new BGTitleBorder(" Группы договоров "));
					// Runs while tpid is still null, so only the group list is set up here; each
					// plan's own selection is loaded later by setTariffPlanData.
					fillTable();
					filterPanel.add(contractGroupTable, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

					JPanel textPanel = new JPanel();
						textPanel.setLayout(new GridBagLayout());
						textPanel.setBorder(new BGTitleBorder(" Маска "));

					maskText = new BGTextField();
					maskText.setEditable(true);
					maskText.setOpaque(true);
					textPanel.add(maskText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

					filterPanel.add(textPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
								,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

			/// ПАНЕЛЬ С НАДПИСЬЮ "ВЫБЕРИТЕ ТАРИФНЫЙ ПЛАН"
				emptyLabelPanel.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
							,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 50 ,0, 50), 0, 0));

			/// скрло для листбокса
			listScroll.setViewportView(tariffList);

			// Added after "editor", but the constructor explicitly shows "info" first, so the
			// prompt is what appears at start.
			rightPanel.add(emptyLabelPanel, "info");

				treeParamsPanel.add(treePanelContainer, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
							,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					// Both tree cards are registered here so setTariffPlanData can switch between
					// them by name.
					treePanelContainer.add(treePanel,"tree");
					treePanelContainer.add(new JPanel(),"nothing");

			mainSplit.setDividerLocation(300);
	}

	/** Метод заполнения списка тарифных планов. */
	public void setData()
	{
		// Rebuilds the plan list from the server with the filter currently chosen in the combo
		// box.
		Request request = new Request();
		request.setModule(module);
		request.setAction("ListTariffPlans");

		request.setAttribute("showUsed",((ComboBoxItem)usedFilterComboBox.getSelectedItem()).getObject().toString());

		Document doc = getDocument(request);

		// When the status check fails, the list keeps its previous contents.
		if(ClientUtils.checkStatus(this, doc))
		{
			ClientUtils.buildList(tariffList, XMLUtils.getNode(doc, "tariffPlans"));
		}
	}

	public void setTariffPlanData()
	{
		// No plan chosen yet, or the last one was deleted: nothing to load.
		if(tpid == null)
		{
			return;
		}

		Request request = new Request();
		request.setModule(module);
		request.setAction("TariffPlanInfo");
		request.setAttribute("tpid",tpid);

		Document doc = getDocument(request);

		if(!ClientUtils.checkStatus(this, doc))
		{
			return;
		}

		// A reply without a tariffPlan element returns to the prompt card and leaves the fields as
		// they were.
		Element plan = XMLUtils.selectElement(doc, "//tariffPlan");
		if(plan == null)
		{
			cardLayout1.show(rightPanel, "info");
			return;
		}

		// tpid is overwritten with the id from the reply, which becomes "-1" when the attribute is
		// absent.
		tpid = XMLUtils.getAttribute(plan, "id", "-1");
		isUsedCheckBox.setSelected(Utils.parseBoolean(plan.getAttribute("used"), false));
		currentFace = XMLUtils.getAttributeIntValue(plan, "face", 0);

		// Face 0 highlights "Any" and 1 highlights "Individual"; every other value, such as 2,
		// highlights "Legal entity".
		if(currentFace == 0)
		{
			physButton.setBackground(Color.lightGray);
			urButton.setBackground(Color.lightGray);
			allFaceButton.setBackground(Color.GRAY);
		}
		else if(currentFace == 1)
		{
			physButton.setBackground(Color.GRAY);
			urButton.setBackground(Color.lightGray);
			allFaceButton.setBackground(Color.lightGray);
		}
		else
		{
			physButton.setBackground(Color.lightGray);
			urButton.setBackground(Color.GRAY);
			allFaceButton.setBackground(Color.lightGray);
		}

		maskText.setText(plan.getAttribute("mask"));
		tariffPlanTitle.setText(XMLUtils.getAttributeValue(plan, "title", "Без названия ;-(("));

        // A missing or unparsable tree_id gives -1, and zero or a negative id shows the empty
        // "nothing" card.
        int treeId = Utils.parseInt( plan.getAttribute("tree_id"), -1 );

        if( treeId > 0 )
        {
            TariffTree tree = new TariffTree();
            tree.init( this.parentFrame, treeId );

            // The previous plan's tree view is removed first, so only the newly built one is
            // shown.
            treePanel.removeAll();
            treePanel.add( tree.getViewable(),
                           new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            this.cardLayout2.show( this.treePanelContainer, "tree" );
        }
        else
        {
            this.cardLayout2.show( this.treePanelContainer, "nothing" );
        }

		// Refreshes the contract group selection for the plan now held in tpid.
		fillTable();
	}

	/** Метод создания нового тарифного плана. */
	public void newItem()
	{
		// Creates a plan on the server and keeps its id in tpid, "-1" if the reply has no
		// tariffPlan id, then rebuilds the list.
		Request request = new Request();
		request.setModule(module);
		request.setAction("AddTariffPlan");
		// Sends the filter's current value (2, 1 or 0) as the new plan's "used" attribute.
		request.setAttribute("used", ((ComboBoxItem)usedFilterComboBox.getSelectedItem()).getObject().toString());

		Document doc = getDocument(request);

		Node tariffPlan = XMLUtils.getNode(doc, "tariffPlan");
		tpid = XMLUtils.getAttributeValue(tariffPlan, "id", "-1");

		setData();
	}

	/** Метод для создания копии тарифного плана. */
	public void copyItem()
	{
		if(tariffList.getSelectedValue() == null)
		{
			JOptionPane.showMessageDialog(this, "Выберите план для копирования!", "Сообщение", JOptionPane.OK_OPTION);
			return;
		}

		// The confirmation is shown with a null parent, so it is centred on screen rather than on
		// this panel.
		int ans = JOptionPane.showConfirmDialog(null, "Скопировать тариф?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if(ans != JOptionPane.YES_OPTION)
		{
			return;
		}

		Request request = new Request();
		request.setModule(module);
		request.setAction("CopyTariffPlan");

		ListItem item = (ListItem)tariffList.getSelectedValue();

		if(item!=null)
		{
			request.setAttribute("tpid", item.getAttribute("id").toString());
		}

		// The request is also stored under "data" in setup before it is sent.
		setup.putObject("data", request);
		Document doc = getDocument(request);

		Node tariffPlan = XMLUtils.getNode(doc, "tariffPlan");
		// tpid now holds the copy's id, or "-1" if the reply has none, so the editor that follows
		// works on the copy.
		tpid = XMLUtils.getAttributeValue(tariffPlan, "id", "-1");

		cardLayout1.show(rightPanel, "editor");

		// If rebuilding the list clears the selection, tariffList_valueChanged reloads the plan
		// held in tpid, which is now the copy.
		setData();
	}

	/** Метод для редактирования тарифного плана. */
	public void editItem()
	{
		// Only records the chosen id and switches to the editor card; loading the fields is left
		// to setTariffPlanData.
		if(tariffList.isSelectionEmpty())
		{
			JOptionPane.showMessageDialog(this, "Выберите план для редактирования!", "Сообщение", JOptionPane.OK_OPTION);
			return;
		}

		ListItem item = (ListItem)tariffList.getSelectedValue();
		tpid = (String)item.getAttribute("id");

		cardLayout1.show(rightPanel, "editor");
	}

	/** Метод для удаления тарифного плана. */
	public void deleteItem()
	{
		if(tariffList.getSelectedValue() == null)
		{
			JOptionPane.showMessageDialog(this, "Выберите план для удаления!", "Сообщение", JOptionPane.OK_OPTION);
			return;
		}

		ListItem item = (ListItem)tariffList.getSelectedValue();

		// The user declining the confirmation leaves the list and tpid untouched.
		if(!ClientUtils.confirmDelete(this, item)) return;

		Request request = new Request();
		request.setModule(module);
		request.setAction("DeleteTariffPlan");

		if(item!=null)
		{
			request.setAttribute("tpid", item.getAttribute("id").toString());
		}

		// tpid is cleared only when the server confirms the deletion; on failure it still names
		// the plan.
		if(ClientUtils.checkStatus(this, getDocument(request)))
		{
			tpid = null;
		}
		setData();
	}

	/** Метод для обновления данных по тарифу. */
	private void updateTariff()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("UpdateTariffPlan");
		request.setAttribute("tpid", tpid);
		// The checkbox state is sent as 1 or 0, and the title is trimmed, while the mask is sent
		// exactly as typed.
		request.setAttribute("tpused", isUsedCheckBox.getModel().isSelected()?1:0);
		request.setAttribute("title", tariffPlanTitle.getText().trim());
		// The selected contract groups come from contractGroupTable in the same form that
		// fillTable passes back into setListValues.
		request.setAttribute("values", contractGroupTable.getListValues());
		request.setAttribute("face", currentFace);
		request.setAttribute("mask", maskText.getText());

		// The list is rebuilt even when the status check fails, so it always reflects the server
		// after an apply.
		ClientUtils.checkStatus(this, getDocument(request));
		setData();
	}

	private void tariffList_valueChanged(ListSelectionEvent e)
	{
		// Skips the intermediate events of a mouse drag, so each selection loads the plan only
		// once.
		if(e.getValueIsAdjusting())
		{
			return;
		}

		ListItem item = (ListItem)tariffList.getSelectedValue();
		// When the selection is cleared, for example by the list being rebuilt, tpid keeps the
		// previous plan id, so the editor card is still shown and that plan is reloaded. After a
		// delete tpid is null, so the info card is shown instead.
		if(item != null)
		{
			tpid = (String)item.getAttribute("id");
		}
		else if(tpid == null)
		{
			cardLayout1.show(rightPanel, "info");
			return;
		}

		cardLayout1.show(rightPanel, "editor");
		setTariffPlanData();
	}

	/** Метод заполнения таблицы. */
	private void fillTable()
	{
		// The catalogue of all contract groups is fetched only while init is false; otherwise the
		// list already built is kept.
		if(!init)
		{
			Request request = new Request();
			request.setModule(module);
			request.setAction("GetTariffContractGroupList");

			Document doc = getDocument(request);

			if(ClientUtils.checkStatus(this, doc))
			{
				ClientUtils.buildList(contractGroupTable.getList(), XMLUtils.selectNode(doc, "//groups"));
			}
		}

		// Loads which groups are active for the plan in tpid and marks them in the table.
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetTariffContractGroups");
		request.setAttribute("tpid", tpid);

		Document doc = getDocument(request);

		if(ClientUtils.checkStatus(this, doc))
		{
			// A reply without an active values attribute gives an empty string, which is passed to
			// setListValues.
			contractGroupTable.setListValues(XMLUtils.selectText(doc, "//active/@values", ""));
		}
	}
}
