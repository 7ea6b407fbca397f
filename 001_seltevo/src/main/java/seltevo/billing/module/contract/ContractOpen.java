/*
 * Runs the contract search tab, which has two ways to search: a quick search and parameter
 * filters. The quick search uses a number mask, a comment, the face type and a group bitmask, and
 * sends a "FilterContract" request through simpleFind. The parameter filter panels for contracts
 * or objects sit in tabbed panes that a card layout switches between, and they call back into
 * doFilter. Every response is read from its "//contracts" element into contractList, which sets
 * the count label and the page panel. lastRequest keeps a copy of the last search sent, so
 * getContracts can send it again for the full list. A double-click or OK opens a ContractEditor
 * tab for each selected contract.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.object.ObjectFilter_Address;
import seltevo.billing.module.contract.object.ObjectFilter_Date;
import seltevo.billing.module.contract.object.ObjectFilter_List;
import seltevo.billing.module.contract.object.ObjectFilter_Text;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * Вкладка "Поиск договоров".
 */
public class ContractOpen extends BGTabPanel
{
	/**
	 * Start of the count label text that every search writes, e.g. prefix followed by " [ найдено:
	 * 0 ]" before a result arrives.
	 */
	final String prefix="Договоров/объектов";
	
	/**
	 * Group bitmask as a decimal string, sent as the "filter" attribute by simpleFind; "0" means
	 * no group is selected, and groups_valueChanged rebuilds it.
	 */
	private String filter="0";
	/**
	 * Copy of the last request sent by simpleFind or by doFilter with parameters, taken before
	 * sending; getContracts returns null while this is still null, and doFilter by id never sets
	 * it.
	 */
	private Request lastRequest=null;

	// фильтр договоров
	private BGControlPanelPages pagePanel=new BGControlPanelPages();
	/**
	 * Index 0 is the quick search panel and index 1 the parameter panel; the page listener picks
	 * the search mode by this index.
	 */
	private JTabbedPane tabPane=new JTabbedPane();
	private JTextField contractMask=new JTextField();
	private JTextField contractComment=new JTextField();
	private JCheckBox jCBDel=new JCheckBox("Учитывать скрытые");
	private JCheckBox showSub=new JCheckBox("Учитывать субдоговора");
	private JCheckBox showClosed=new JCheckBox("Учитывать закрытые");
	private JLabel labelCount=new JLabel();
	private JList contractList=new JList();
	private JList groups=new JList();
	/**
	 * The action commands TAB_CONTRACT and TAB_OBJECT both name the card shown in the parameter
	 * tab and tell doFilter which filter tab to page.
	 */
	private ButtonGroup group=new ButtonGroup(); // Договоров / Объектов
	/**
	 * The buttons carry the commands "-1", "0" and "1", and the "-1" button starts selected, so
	 * simpleFind always finds a selection to read as the "type" attribute.
	 */
	private ButtonGroup faceTypeButtonGroup=new ButtonGroup(); // Тип лица
	private JTabbedPane contractFiltersTab=new JTabbedPane();
	private JTabbedPane objectFiltersTab=new JTabbedPane();

	/**
	 * Every filter panel from both tabs, in the order added; setDocument passes the server
	 * document to each of them.
	 */
	private ArrayList<ContractFilter_Default> contractFilters=new ArrayList<ContractFilter_Default>();

	private static final String TAB_OBJECT = "object";
	private static final String TAB_CONTRACT = "contract";

	/**
	 * jbInit runs first so both filter tabbed panes are already in the layout when addFilter fills
	 * them; an exception from jbInit is only printed and construction goes on. setData comes last
	 * so that every filter is registered before the document is handed out.
	 */
	public ContractOpen(JFrame frame)
	{
		super("findContract", "Поиск договоров");
		parentFrame=frame;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		pagePanel.setKey(getClass().getName());

		// добавление типов фильтров для вкладки Договоров
		addFilter(new ContractFilter_Text(), contractFiltersTab, "Текст");
		addFilter(new ContractFilter_Address(), contractFiltersTab, "Адрес");
		addFilter(new ContractFilter_Email(), contractFiltersTab, "E-Mail");
		addFilter(new ContractFilter_Date(), contractFiltersTab, "Дата");
		addFilter(new ContractFilter_List(), contractFiltersTab, "Списки");
		addFilter(new ContractFilter_Phone(), contractFiltersTab, "Телефон");
		addFilter(new ContractFilter_ID(), contractFiltersTab, "ID договора");

		// добавление типов фильтров для вкладки Объектов
		addFilter(new ObjectFilter_Text(), objectFiltersTab, "Текст");
		addFilter(new ObjectFilter_Address(), objectFiltersTab, "Адрес");
		addFilter(new ObjectFilter_Date(), objectFiltersTab, "Дата");
		addFilter(new ObjectFilter_List(), objectFiltersTab, "Списки");

		LookAndFeelUtils.updateOnChangeLookAndFeel(this);

		setData();
	}

	/**
	 * Links the filter back to this panel, adds it as a tab and to contractFilters, then
	 * initialises it; parentFrame is already set by the constructor, so init receives the real
	 * frame.
	 */
	private void addFilter(ContractFilter_Default filter, JTabbedPane tab, String title){
		filter.setOpenPanel(this);
		tab.add(filter, title);
		contractFilters.add(filter);
		filter.init(parentFrame,module,mid);
	}

	/**
	 * Builds the whole layout: the search tabs on the left, the result list with the count and
	 * paging above it on the right, and the checkboxes and OK/Cancel buttons below.
	 */
	private void jbInit() throws Exception
	{
		CardLayout cardLayoutParam = new CardLayout();
		JPanel bottomPanel = new JPanel(cardLayoutParam);
		JPanel paramFindTab 	= new JPanel(new GridBagLayout());
		BGButton contractMaskClear=new BGButton("X");
		contractMaskClear.setColumns(1);
		BGButton contractMaskFind=new BGButton(">>>");
		contractMaskFind.setColumns(3);
		JPanel jPanel1 = new JPanel();
		JPanel jPanel2=new JPanel();
		JPanel jPanel3=new JPanel();
		JPanel jPanel5=new JPanel();
		JPanel jPanel6=new JPanel();
		JPanel jPanel7=new JPanel();
		JPanel jPanel14=new JPanel();
		JPanel jPanel15=new JPanel();
		BGButton contractCommentClear=new BGButton("X");
		contractCommentClear.setColumns(1);
		BGButton contractCommentFind=new BGButton(">>>");
		contractCommentFind.setColumns(3);
		JToggleButton aFaceTypeButton=new JToggleButton("Любое");
		JToggleButton fFaceTypeButton=new JToggleButton("Физич.");
		JToggleButton uFaceTypeButton=new JToggleButton("Юрид.");
		contractMaskClear.setMargin(new Insets(2, 2, 2, 2));
		contractMaskClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractMaskClear_actionPerformed(e);
			}
		});
		contractMaskFind.setMargin(new Insets(2, 2, 2, 2));
		contractMaskFind.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractMaskFind_actionPerformed(e);
			}
		});
		jPanel6.setLayout(new GridBagLayout());
		labelCount.setText("");
		contractMask.setHorizontalAlignment(SwingConstants.CENTER);
		contractMask.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractMask_actionPerformed(e);
			}
		});
		contractList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				contractList_mouseClicked(e);
			}
		});
		// These action commands are sent as the "type" attribute of the quick search.
		aFaceTypeButton.setActionCommand("-1");
		aFaceTypeButton.setSelected(true);
		faceTypeButtonGroup.add(aFaceTypeButton);
		fFaceTypeButton.setActionCommand("0");
		faceTypeButtonGroup.add(fFaceTypeButton);
		uFaceTypeButton.setActionCommand("1");
		faceTypeButtonGroup.add(uFaceTypeButton);
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.setBorder(new BGTitleBorder(" Лицо "));
		jPanel2.add(aFaceTypeButton,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jPanel2.add(fFaceTypeButton,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		jPanel2.add(uFaceTypeButton,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jPanel7.setLayout(new GridBagLayout());
		jPanel7.setBorder(new BGTitleBorder(" Комментарий "));
		contractCommentClear.setMargin(new Insets(2, 2, 2, 2));
		contractCommentClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractCommentClear_actionPerformed(e);
			}
		});
		contractCommentFind.setMargin(new Insets(2, 2, 2, 2));
		contractCommentFind.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractCommentFind_actionPerformed(e);
			}
		});
		jPanel5.setBorder(new BGTitleBorder(" Фильтр по группам договоров "));
		jPanel5.setLayout(new GridBagLayout());
		groups.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				groups_valueChanged(e);
			}
		});
		contractComment.setHorizontalAlignment(SwingConstants.CENTER);
		contractComment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				contractComment_actionPerformed(e);
			}
		});
		jPanel1.setRequestFocusEnabled(false);
		contractList.setBorder(new EmptyBorder(2, 2, 2, 2));
		pagePanel.init();
		// Paging events whose property name starts with "to" repeat the current search with
		// new_find false, so the page index chosen in pagePanel is kept. Tab 0 reruns simpleFind;
		// otherwise doFilter(null, -1, false) takes its repaging branch.
		pagePanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String propertyName = e.getPropertyName();
				if (propertyName != null && propertyName.startsWith("to"))
				{
					if (tabPane.getSelectedIndex() == 0)
						simpleFind(false);
					else
						doFilter(null, -1, false);
				}
			}
		});
		jPanel15.setLayout(new GridBagLayout());

		// Фильтр по номеру договора
		jPanel3.setBorder(new BGTitleBorder(" Номер договора "));
		jPanel3.setLayout(new GridBagLayout());
		jPanel3.add(contractMask,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		jPanel3.add(contractMaskClear,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel3.add(contractMaskFind,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		// Поиск по комментарию
		jPanel7.add(contractComment,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jPanel7.add(contractCommentClear,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel7.add(contractCommentFind,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		// Группы договоров
		JScrollPane jScrollPane1 = new JScrollPane();
		jScrollPane1.setViewportView(groups);
		jPanel5.add(jScrollPane1,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		// - панель фильтров
		jPanel1.setLayout(new GridBagLayout());
		jPanel1.add(jPanel3,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

		jPanel1.add(jPanel7,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		jPanel1.add(jPanel2,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jPanel1.add(jPanel5,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		// прокрутка списка договоров
		JScrollPane jScrollPane2=new JScrollPane();

		// - таб для фильтра
		tabPane.setMinimumSize(new Dimension(280, 61));
		tabPane.setPreferredSize(new Dimension(280, 170));
		tabPane.setRequestFocusEnabled(false);
		tabPane.add(jPanel1, "Договоры");
		tabPane.add(paramFindTab, "Параметры");

		// This toggle pair picks which card, contract filters or object filters, is shown under
		// the "Параметры" tab.
		JToggleButton contractParamButton=new JToggleButton("Договоров");
		contractParamButton.setActionCommand(TAB_CONTRACT);
		JToggleButton objectParamButton=new JToggleButton("Объектов");
		objectParamButton.setActionCommand(TAB_OBJECT);
		contractParamButton.setSelected(true);
		group.add(contractParamButton);
		group.add(objectParamButton);

		// заполенние таба для фильтра
		JPanel topPanel=new JPanel(new GridBagLayout());
		topPanel.add(contractParamButton
			,new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
		            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		topPanel.add(objectParamButton
			,new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
		            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		paramFindTab.add(topPanel
			, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
		            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		paramFindTab.add(bottomPanel
			, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
		            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(contractFiltersTab, TAB_CONTRACT);
		bottomPanel.add(objectFiltersTab, TAB_OBJECT);
		// Show the contract card first to match contractParamButton being selected.
		cardLayoutParam.show(bottomPanel, TAB_CONTRACT);
		// The button's action command is used directly as the card name, which works because the
		// commands equal the names the cards were added under.
		ActionListener actionListener=new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cardLayoutParam.show(bottomPanel, e.getActionCommand());
			}
		};
		contractParamButton.addActionListener(actionListener);
		objectParamButton.addActionListener(actionListener);
		// The OK and Cancel buttons are handled in bGControlPanel_02_actionPerformed.
		BGButtonPanel bGControlPanel_02 = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.OK, BGButtonPanel.CANCEL);
		bGControlPanel_02.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_02_actionPerformed(e);
			}
		});
		// JScrollPane
		jScrollPane2.setViewportView(contractList);
		// панель Списка договоров
		jPanel6.add(labelCount, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jPanel6.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jPanel6.add(jScrollPane2, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

		jPanel6.add(jPanel14, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanel14.setLayout(new GridBagLayout());
		jPanel14.add(Box.createGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanel15.add(bGControlPanel_02,
			new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 10), 0, 0));

		jPanel15.add(jCBDel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel15.add(showSub, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		jPanel15.add(showClosed, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		// Put the cursor in the contract number field each time the tab is shown.
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				contractMask.requestFocusInWindow();
			}
		});

		//// MAIN PANEL
		this.setLayout(new GridBagLayout());
		// tabPane spans both rows on the left and stretches only vertically; the result panel
		// takes the spare width and height, and the checkbox row keeps its own height.
		this.add(tabPane, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
		this.add(jPanel6, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 10, 5), 0, 0));
		this.add(jPanel15, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	/**
	 * Clears both quick search fields, then asks the server for "OpenContract" and passes the
	 * reply to setDocument to fill the groups list and the filters.
	 */
	public void setData()
	{
		contractMask.setText("");
		contractComment.setText("");
		Request request=new Request();
		request.setModule("contract");
		request.setAction("OpenContract");
		setDocument(TransferManager.getDocument(request));
	}
	/**
	 * Does nothing unless ClientUtils.checkStatus accepts the document. The groups list is rebuilt
	 * only when "//filters" has children, and each filter then gets both the root element and the
	 * whole document.
	 */
	public void setDocument(Document doc)
	{
		if (ClientUtils.checkStatus(this, doc))
		{
			Node filters=XMLUtils.selectNode(doc, "//filters");
			if (filters.hasChildNodes())
				ClientUtils.buildList(groups, filters); // список значений

			pagePanel.init();
			
			for (ContractFilter_Default filter: contractFilters)
			{
				filter.setParametersList(doc.getDocumentElement());
				filter.setDocument(doc);
			}

			pagePanel.init();

		}
	}
	/**
	 * Quick search. new_find resets pagePanel so a fresh search starts from its first page, while
	 * paging calls pass false to keep the index. The list and label are cleared before the
	 * request, so a failed status leaves an empty list showing 0 found.
	 */
	private void simpleFind(boolean new_find)
	{
		if (new_find)
			pagePanel.init();
		//
		labelCount.setText(prefix +" [ найдено: 0 ]");
		contractList.setModel(new DefaultListModel());
		//
		Request request=new Request();
		request.setModule("contract");
		request.setAction("FilterContract");
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		request.setAttribute("del", jCBDel.isSelected()? "1" : "0");
		request.setAttribute("show_sub", showSub.isSelected()? "1" : "0");
		request.setAttribute("show_closed", showClosed.isSelected()? "1" : "0");
		// The selected face type ("-1", "0" or "1") and the group bitmask go with every quick
		// search, even when both text fields are empty.
		request.setAttribute("type", faceTypeButtonGroup.getSelection().getActionCommand());
		request.setAttribute("filter", filter);
		//
		if(contractMask.getText().trim().length()>0)
			request.setAttribute("contractMask", contractMask.getText().trim());
		if(contractComment.getText().trim().length()>0)
			request.setAttribute("contractComment", contractComment.getText().trim());
		// Cloned before sending so getContracts can later send the same search again with other
		// page settings.
		lastRequest=(Request) request.clone();
		Document doc=TransferManager.getDocument(request);
		if (!ClientUtils.checkStatus(this, doc))
			return;
		//
		Element contracts=XMLUtils.selectElement(doc, "//contracts");
		// An empty "//contracts" element leaves the label at 0 and does not update the page info.
		if (contracts.hasChildNodes())
		{
			pagePanel.setPageInfo(contracts);
			ClientUtils.buildList(contractList, contracts);
			labelCount.setText(prefix +" [ найдено: "+contracts.getAttribute("allRecord")+" ]");
		}
	}
	/**
	 * Looks up a single contract by id and shows it on one page, page 1. For an id of 0 or less no
	 * request is made and the list stays empty. lastRequest is left unchanged, so getContracts
	 * still repeats the previous search.
	 */
	public void doFilter(int id)
	{
		labelCount.setText(prefix +" [ найдено: 0 ]");
		pagePanel.setPageCount(1);
		pagePanel.setPageIndex(1);
		contractList.setModel(new DefaultListModel());
		if (id>0)
		{
			Request request=new Request();
			request.setModule("contract");
			request.setAction("FindContractByID");
			request.setAttribute("id", id);
			Document doc=TransferManager.getDocument(request);
			if (!ClientUtils.checkStatus(this, doc))
				return;
			Element contracts=XMLUtils.selectElement(doc, "//contracts");
			if (contracts.hasChildNodes())
			{
				ClientUtils.buildList(contractList, contracts);
				// The count is set to 1 without reading "allRecord", since an id lookup is treated
				// as matching one contract.
				labelCount.setText(prefix +" [ найдено: 1 ]");
			}
		}
	}
	
	/**
	 * Поиск договоров по параметрам фильтра; без параметров - повторный поиск
	 * выбранным фильтром при переходе страниц.
	 */
	public void doFilter(Map<String, Object> params, int type, boolean new_find)
	{
		if (new_find)
			pagePanel.init();
		//
		labelCount.setText(prefix +" [ найдено: 0 ]");
		contractList.setModel(new DefaultListModel());
		// A positive type together with a non-null params map means a new search started from a
		// filter; anything else, such as the page listener's (null, -1, false), counts as a page
		// change.
		if (type>0 && params!=null) // данные от пользователя
		{
			Request request=new Request();
			request.setModule("contract");
			request.setAction("FindContract");
			request.setPageIndex(pagePanel.getPageIndex());
			request.setPageSize(pagePanel.getPageSize());
			request.setAttribute("del", jCBDel.isSelected()? "1" : "0");
			request.setAttribute("show_sub", showSub.isSelected()? "1" : "0");
			// The filter's type number is sent as "type", in place of the face type that the quick
			// search sends under the same name.
			request.setAttribute("type", type);
			// заполняем запрос всеми выбранными данными   
			for (String key: params.keySet())
				request.setAttribute(key, params.get(key));
			lastRequest=(Request) request.clone();
			Document doc=TransferManager.getDocument(request);
			if (!ClientUtils.checkStatus(this, doc))
				return;
			Element contracts=XMLUtils.selectElement(doc, "//contracts");
			if (contracts.hasChildNodes())
			{
				ClientUtils.buildList(contractList, contracts);
				labelCount.setText(prefix+" [ найдено: "+contracts.getAttribute("allRecord")+" ]");
				pagePanel.setPageInfo(contracts);
			}
		}
		else // ручной перенос страниц
		{
			// On a page change, the visible card (chosen by the contract/object toggle) decides
			// whose selected filter panel reruns its own search with new_find false, keeping the
			// page index.
			Component cmp=null;
			if (TAB_CONTRACT.equals(group.getSelection().getActionCommand()))
				cmp = contractFiltersTab.getSelectedComponent();
			else
				cmp = objectFiltersTab.getSelectedComponent();

			// Only panels of type ContractFilter_Default can be rerun; any other selected
			// component is ignored.
			if (cmp instanceof ContractFilter_Default)
				((ContractFilter_Default)cmp).doFilter(false);
		}
	}
    /**
     * Id and title of one contract as returned by getContracts; it is a non-static inner class, so
     * each instance belongs to a ContractOpen.
     */
    public class ContractEntry
    {
    	private int id;
    	private String title;
    	public ContractEntry(int id, String title)
    	{
    		super();
    		this.id = id;
    		this.title = title;
    	}
    	public int getId()
    	{
    		return id;
    	}
    	public String getTitle()
    	{
    		return title;
    	}
    }
	/**
	 * Returns null if no search has been sent yet. Otherwise it sends a copy of lastRequest with
	 * page size 0 and page index 1, so the stored request and its paging stay unchanged. It
	 * returns an empty list when the status check fails.
	 */
	public List<ContractEntry> getContracts()
	{
		if (lastRequest!=null)
		{
			List<ContractEntry> result=new ArrayList<ContractEntry>();
			Request request=(Request)lastRequest.clone();
			request.setPageSize(0);
			request.setPageIndex(1);
			Document doc=TransferManager.getDocument(request);
			if (!ClientUtils.checkStatus(this, doc))
				return result;
			//
			Node contracts=XMLUtils.selectNode(doc, "//contracts");
			if (contracts.hasChildNodes()){
				NodeList list=contracts.getChildNodes();
				// Only element children are taken, which skips text nodes between the contract
				// elements; the "id" attribute goes through Utils.parseInt and "title" is read as
				// it stands.
				for (int i=0; i<list.getLength();i++){
					Node item=list.item(i);
					if (item.getNodeType()==Node.ELEMENT_NODE)
					{
						Element e=(Element)item;
						int id=Utils.parseInt(e.getAttribute("id"));
						String title=e.getAttribute("title");
						result.add(new ContractEntry(id, title));
					}
				}
			}
			return result;
		}
		else
			return null;
	}
	/**
	 * Opens contracts only on a double click of the left button; other buttons and single clicks
	 * return at once.
	 */
	private void contractList_mouseClicked(MouseEvent e)
	{
		// открытие договора двойным щелчком левой кнопки
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK)==0)
			return;
		if (e.getClickCount()!=2)
			return;
		openContract();
	}
	/**
	 * Shows an error dialog when nothing is selected; otherwise it opens one ContractEditor tab
	 * for each selected ListItem. The "id" attribute is parsed with -1 as the default, so a
	 * missing or non-numeric id (-1) or an id of 0 is skipped.
	 */
	private void openContract()
	{
		Object[] items=contractList.getSelectedValues();
		if (items==null || items.length==0)
		{
			JOptionPane.showMessageDialog(this, "Не выбран договор!", "Сообщение", JOptionPane.ERROR_MESSAGE);
			return;
		}
		for (int i=0; i<items.length; i++)
		{
			if (items[i] instanceof ListItem)
			{
				int cid=Utils.parseInt((String)((ListItem)items[i]).getAttribute("id"), -1);
				if (cid>0)
					ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor(parentFrame, cid));
			}
		}
	}
	/**
	 * Focus moves to the pressed button first. OK opens the selected contracts, Cancel does
	 * nothing, and HELP opens help keyed by this class name.
	 */
	private void bGControlPanel_02_actionPerformed(ActionEvent e)
	{
		((JComponent)e.getSource()).requestFocus();
		String actionCommand=e.getActionCommand();
		if (BGButtonPanel.OK.equals(actionCommand))
			openContract();
		else if (BGButtonPanel.CANCEL.equals(actionCommand))
		{}
		else if (BGButtonPanel.HELP.equals(actionCommand))
			openHelp(getClass().getName());
	}
	/**
	 * Clearing the mask also clears the group selection; if any group was selected, that fires
	 * groups_valueChanged, which resets the bitmask and runs a new quick search.
	 */
	private void contractMaskClear_actionPerformed(ActionEvent e)
	{
		contractMask.setText("");
		groups.clearSelection();
	}
	private void contractMaskFind_actionPerformed(ActionEvent e)
	{
		simpleFind(true);
	}
	/**
	 * Skips events while the selection is still being adjusted. Each selected group id sets bit 1L
	 * << id, e.g. ids 1 and 3 give 2 + 8 = 10, so filter becomes "10". An empty selection gives
	 * "0", and an id that does not parse counts as 0 and sets bit 0. Each change starts a new
	 * quick search.
	 */
	private void groups_valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
		long f=0;
		Object[] selectedItems=groups.getSelectedValues();
		for (int i=0; i<selectedItems.length; i++)
		{
			ListItem item=(ListItem)selectedItems[i];
			f+=(1L<<Utils.parseInt((String)item.getAttribute("id"), 0));
		}
		filter=String.valueOf(f);
		pagePanel.init();
		simpleFind(true);
	}
	/**
	 * Like the mask clear: empties the comment field and clears the group selection, which
	 * triggers a new search if any group was selected.
	 */
	private void contractCommentClear_actionPerformed(ActionEvent e)
	{
		contractComment.setText("");
		groups.clearSelection();
	}
	private void contractCommentFind_actionPerformed(ActionEvent e)
	{
		simpleFind(true);
	}
	/**
	 * Enter in the number field searches only when it holds text; a value of only spaces passes
	 * this check, but simpleFind then sends no mask.
	 */
	private void contractMask_actionPerformed(ActionEvent e)
	{
		if (contractMask.getText().length()>0)
			simpleFind(true);
	}
	/**
	 * Enter in the comment field behaves the same way: a quick search runs only if the field is
	 * not empty.
	 */
	private void contractComment_actionPerformed(ActionEvent e)
	{
		if (contractComment.getText().length()>0)
			simpleFind(true);
	}
                                     
}
