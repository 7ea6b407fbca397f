/*
 * A tab for managing tariff groups. The left list is filled by ListTariffGroups, and
 * double-clicking a group loads it with GetTariffGroup into the "editor" card. That card holds the
 * title, position, transfer mode, days forward and a table of tariff positions. Positions are
 * changed only in the local table through an inline panel. The whole group, with its rows
 * serialized, goes back to the server in one UpdateTariffGroup request when OK is pressed. The
 * tgid field says which group is open, and currentPos says which row the position panel edits. The
 * constructor needs jbInit before setData, because setData fills components that jbInit creates.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGLabeledControl;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Result;

public class TariffPlanGroupEditor
	extends BGTabPanel
{

	/**
	 * Id of the group shown in the editor: "new" for an unsaved group, null until newItem or
	 * editItem sets it. It is sent as "id" on save.
	 */
	private String tgid;
	/**
	 * Row that the position panel is editing. Null means that OK in that panel appends a new
	 * TariffGroupTariff instead of changing an existing row.
	 */
	private TariffGroupTariff currentPos;

	private BGTextField title_TF = new BGTextField();

	/**
	 * Switches rightPanel between the "info" card and the "editor" card; the names must match
	 * those registered in jbInit.
	 */
	private CardLayout cardLayout1 = new CardLayout();

	private JList groupList = new JList();
	private BGTableModel<TariffGroupTariff> tariffPlansTableModel;
	private BGUTable tariffPlansTable;
	private JComboBox transferMode_CB = new JComboBox();
	private IntTextField posTF = new IntTextField();
	private IntTextField daysForward_TF = new IntTextField();
	private JPanel rightPanel = new JPanel();

	private JPanel editPositionPanel;//Редактирование позиции группы тарифов

	/**
	 * Filled once by init from ListTariffPlans. Each item's object is a plan id string, which
	 * exitPositionEditor parses into the row id.
	 */
	private BGComboBox tariffComboBox = new BGComboBox();
	private BGControlPanelPeriodNoB tariffPanelPeriod = new BGControlPanelPeriodNoB();

	/**
	 * An exception from jbInit is only printed, so construction goes on with whatever components
	 * were built. Transfer-mode items are added after setData, and their order matters: a new
	 * group selects index 0, which is the item with id "1".
	 */
	public TariffPlanGroupEditor(JFrame parentFrame)
	{
		super("tariffPlanGroupEditor", "Редактор групп тарифов");
		this.parentFrame = parentFrame;

		this.module = "tariff";

		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		setData();

		// No group is open yet, so the placeholder card is shown.
		cardLayout1.show(rightPanel, "info");

		transferMode_CB.addItem(new ComboBoxItem("1", "любого дня, начиная с сегодняшнего"));
		transferMode_CB.addItem(new ComboBoxItem("4", "любого дня, начиная с завтрашнего"));
		transferMode_CB.addItem(new ComboBoxItem("2", "начала недели"));
		transferMode_CB.addItem(new ComboBoxItem("3", "начала месяца"));
	}

	private void jbInit()
		throws Exception
	{

		setLayout(new GridBagLayout());

		// The first column is zero-width and carries the row id. The other three are bound to the
		// bean properties title, date1 and date2 by those names.
		tariffPlansTableModel = new BGTableModel<TariffGroupTariff>("tariffs")
		{
			@Override
			protected void initColumns()
			{
				addColumn("", 0, 0, 0, "id", false);
				addColumn("Название", String.class, -1, 150, -1, "title", true);
				addColumn("Начало периода", Date.class, -1, 150, -1, "date1", true);
				addColumn("Конец периода", Date.class, -1, 150, -1, "date2", true);
			}
		};

		tariffPlansTable = new BGUTable(tariffPlansTableModel);
		tariffPlansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A double-click on a row does the same as the toolbar Edit button.
		tariffPlansTable.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					toolbarPositionAction(DialogToolBar.EDIT_ITEM);
			}
		});

		// A double-click on a group opens it through editItem, which reads the selected list item.
		groupList.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					editItem();
				}
			}
		});
		groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
		// OK saves the group, and any other command just closes the editor. Either way
		// exitGroupEditor reloads the group list.
		okCancelPanel.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exitGroupEditor(e.getActionCommand().equals("ok"));
			}
		});

		posTF.setMinimumSize( new Dimension(50, 24));
		daysForward_TF.setMinimumSize( new Dimension(100, 24));
		// This placeholder text is overwritten whenever editTariffGroup fills the form, before the
		// editor card is shown.
		daysForward_TF.setText("intTextField1");

		JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setBorder(new BGTitleBorder(" Группы тарифных планов "));
		leftPanel.add(new JScrollPane(groupList), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));
		JPanel labelPanel = new JPanel( new GridBagLayout());
		JLabel jLabel1 = new JLabel("Выберите группу", JLabel.CENTER);
		labelPanel.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 50, 0, 50), 0, 0));

		//Панель редактирования тарифных планов
		DialogToolBar tariffToolBar = new DialogToolBar();
		ActionListener posListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				toolbarPositionAction(e.getActionCommand());
			}
		};
		tariffToolBar.setDefaultButtons(posListener);
		// Every toolbar command goes to toolbarPositionAction, and all of them act on the local
		// table only.
		tariffToolBar.setToolBar(new String[]
			{
				DialogToolBar.NEW_ITEM, DialogToolBar.EDIT_ITEM,
				DialogToolBar.DELETE_ITEM, DialogToolBar.SEPARATOR, DialogToolBar.REFRESH
			});
		tariffToolBar.setFloatable(false);
		tariffToolBar.setOrientation(JToolBar.HORIZONTAL);

		//панель редактирования позиции группы тарифов
		editPositionPanel = new JPanel(new GridBagLayout() );
		BGButtonPanelOkCancel okCancelPositionPanel = new BGButtonPanelOkCancel();
		okCancelPositionPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exitPositionEditor(e.getActionCommand().equals("ok") );
			}
		});
		editPositionPanel.add(new BGLabeledControl(tariffComboBox, "Тариф: "), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		editPositionPanel.add(new BGLabeledControl(tariffPanelPeriod, "Период: "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		editPositionPanel.add(okCancelPositionPanel, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(5, 0, 5, 5), 0, 0));
		editPositionPanel.setBorder(new BGTitleBorder("Позиция группы тарифов"));
		// Hidden until startPositionEditor opens it, and hidden again by exitPositionEditor.
		editPositionPanel.setVisible(false);

		JPanel editorPanel = new JPanel(new GridBagLayout());
		editorPanel.add(new BGLabeledControl(title_TF, " Наименование: "), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(new BGLabeledControl(posTF, "Позиция тарифного плана: "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		editorPanel.add(new BGLabeledControl(transferMode_CB, "Разрешить переход с:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(new BGLabeledControl(daysForward_TF, "Задания за (дней вперёд): "), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		editorPanel.add(tariffToolBar, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(editPositionPanel, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		editorPanel.add(new JScrollPane(tariffPlansTable), new GridBagConstraints(0, 4, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(okCancelPanel, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		rightPanel.setLayout(cardLayout1);
		rightPanel.add(editorPanel, "editor");
		rightPanel.add(labelPanel, "info");

		JSplitPane mainSplit = new JSplitPane();
		mainSplit.setDividerSize(5);
		mainSplit.add(leftPanel, "left");
		mainSplit.add(rightPanel, "right");
		mainSplit.setDividerLocation(300);

		this.add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Handles a toolbar command on the position table. New, Edit and Delete change only the
	 * in-memory rows, which reach the server on the group's OK. Refresh throws local changes away
	 * by reloading the current group.
	 */
	private void toolbarPositionAction(String command)
	{
		if(DialogToolBar.NEW_ITEM.equals(command) )
		{
			currentPos = null;
			startPositionEditor();
		}
		else if(DialogToolBar.EDIT_ITEM.equals(command) )
		{
			// The model returns the selected row object, or null when nothing is selected, in
			// which case Edit does nothing.
			currentPos = tariffPlansTableModel.getSelectedRow();
			if(currentPos != null)
				startPositionEditor();
		}
		else if (DialogToolBar.DELETE_ITEM.equals(command))
		{
			int currentPosNumber = tariffPlansTable.getSelectedRow();
			// The bounds check skips deletion when no row is selected, since getSelectedRow then
			// returns -1.
			if (currentPosNumber >= 0 && currentPosNumber < tariffPlansTable.getRowCount())
			{
				if (JOptionPane.showConfirmDialog(parentFrame, "Удалить позицию?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					// The backing list is changed directly, so the table must be notified to
					// redraw.
					tariffPlansTableModel.getRows().remove(currentPosNumber);
					tariffPlansTableModel.fireTableRowsDeleted(currentPosNumber, currentPosNumber);
				}
			}
		}
		else if(DialogToolBar.REFRESH.equals(command) )
		{
			if(JOptionPane.showConfirmDialog(parentFrame, "Восстановить данные с сервера?",
				"Восстановление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				// Reloads the current tgid; for a "new" group this just clears the form.
				editTariffGroup();
			}
		}
	}

	/**
	 * Loads the position panel. A new position selects combo id "0" and resets the period; an
	 * existing one shows its plan and its dates formatted by TimeUtils.
	 */
	private void startPositionEditor()
	{
		if(currentPos == null)
		{
			tariffComboBox.setSelectedId("0");
			tariffPanelPeriod.reset();
		}
		else
		{
			tariffComboBox.setSelectedId(String.valueOf(currentPos.getId()));
			tariffPanelPeriod.setDateString1(TimeUtils.formatDate(currentPos.getDate1()));
			tariffPanelPeriod.setDateString2(TimeUtils.formatDate(currentPos.getDate2()));
		}
		editPositionPanel.setVisible(true);
	}

	/**
	 * Ends position editing. When saving a new position, the row is appended first and then filled
	 * in; this works because the list holds the same object that the setters change. For example,
	 * choosing an item whose object is "5" sets id 5 and the item's text as the title.
	 */
	private void exitPositionEditor(boolean save)
	{
		if(save)
		{
			if(currentPos == null)
			{
				currentPos = new TariffGroupTariff();
				tariffPlansTableModel.getRows().add(currentPos);
			}

			ComboBoxItem cbItem = (ComboBoxItem) tariffComboBox.getSelectedItem();
			currentPos.setId(Utils.parseInt((String) cbItem.getObject()));
			currentPos.setTitle(cbItem.toString());
			currentPos.setDate1(tariffPanelPeriod.getDate1());
			currentPos.setDate2(tariffPanelPeriod.getDate2());
		}
		// Runs for both OK and Cancel, so the panel always closes and the table shows the rows.
		editPositionPanel.setVisible(false);
		tariffPlansTableModel.fireTableDataChanged();
	}

	/**
	 * Loads the tariff-plan combo only once per panel, guarded by the init flag. The group list is
	 * reloaded on every call, which happens after a save, a cancel or a delete.
	 */
	@Override
	public void setData()
	{
		if (!init)
		{
			init();
			init = true;
		}
		Request request = new Request();
		request.setModule(module);
		request.setAction("ListTariffGroups");
		Document doc = getDocument(request);
		// If the status check fails, the group list keeps its previous contents.
		if (ClientUtils.checkStatus(this, doc))
			ClientUtils.buildList(groupList, XMLUtils.getElement(doc, "list"));
	}

	private void init()
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction("ListTariffPlans");
		Document doc = getDocument(req);
		if (ClientUtils.checkStatus(this, doc))
			ClientUtils.buildComboBox(tariffComboBox, XMLUtils.getElement(doc, "tariffPlans"), null);
	}

	/**
	 * Fills the editor from tgid. Null does nothing, and "new" clears the form and the table. Any
	 * other id is fetched from the server. It ends by showing the editor and calling
	 * exitPositionEditor(false), which hides a position panel left open and refreshes the table.
	 */
	private void editTariffGroup()
	{
		if (tgid != null)
		{
			if (tgid.equals("new"))
			{
				title_TF.setText("");
				posTF.setText("0");
				daysForward_TF.setText("");
				transferMode_CB.setSelectedIndex(0);
				tariffPlansTableModel.setData(new ArrayList<TariffGroupTariff>());
			}
			else
			{
				// The group's scalar fields come back as attributes (title, tm, pos,
				// days_forward), and its tariff rows come back as the result list.
				Request req = getContext().newRequest("GetTariffGroup");
				req.setAttribute("id", tgid);
				Result<TariffGroupTariff> tariffGroupResult = getContext()
						.getResponseResult(req, TariffGroupTariff.class);

				// When there is no result, the editor is closed so that the fields of the
				// previously opened group cannot be saved under this id.
				if (tariffGroupResult == null)
				{
					cardLayout1.show(rightPanel, "info");
					return;
				}
				else
				{

					title_TF.setText(tariffGroupResult.getAttribute("title", String.class));

					// Selects the transfer-mode item whose id matches the server's "tm" value.
					ClientUtils.setComboBoxSelection(transferMode_CB, tariffGroupResult.getAttribute("tm", String.class));
					posTF.setText(tariffGroupResult.getAttribute("pos", String.class));
					daysForward_TF.setText(tariffGroupResult.getAttribute("days_forward", String.class));
					tariffPlansTableModel.setData(tariffGroupResult.getList());
				}
			}
			cardLayout1.show(rightPanel, "editor");
			exitPositionEditor(false);
		}
	}

	@Override
	public void newItem()
	{
		// The literal id "new" is what UpdateTariffGroup receives for a group that does not exist
		// yet.
		tgid = "new";
		editTariffGroup();
	}

	@Override
	public void editItem()
	{
		// Nothing happens when no group is selected. Otherwise tgid takes the item's "id"
		// attribute and the group is loaded.
		ListItem li = (ListItem) groupList.getSelectedValue();
		if (li != null)
		{
			tgid = (String) li.getAttribute("id");
			editTariffGroup();
		}
	}

	@Override
	public void deleteItem()
	{
		// Deletes on the server right after confirmation, without going through the editor, and
		// reloads the list when the server reports success.
		ListItem li = (ListItem) groupList.getSelectedValue();
		if (li != null)
			if (JOptionPane.showConfirmDialog(this, "Удалить группу тарифов '" + li.getText() + "'?", "Удаление",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				Request req = new Request();
				req.setModule(module);
				req.setAction("DeleteTariffGroup");
				req.setAttribute("id", li.getAttribute("id"));
				if (ClientUtils.checkStatus(this, getDocument(req)))
					setData();
			}
	}

	/**
	 * Saves or discards the group. On save, the editor stays open if the server reports failure,
	 * so the input is kept; it switches to "info" only on success. Cancel always switches to
	 * "info".
	 */
	private void exitGroupEditor(boolean save)
	{
		if (save)
		{
			Request request = new Request();
			request.setModule(module);
			request.setAction("UpdateTariffGroup");
			request.setAttribute("id", tgid);
			request.setAttribute("title", title_TF.getText());
			// The position is sent as the parsed integer value, while days forward is sent as raw
			// text under the key "df".
			request.setAttribute("pos", posTF.getValue());
			request.setAttribute("tm", ((ComboBoxItem) transferMode_CB.getSelectedItem()).getObject());
			// The current table rows, including position edits not yet saved, are serialized into
			// one attribute.
			request.setAttribute("tariff_list", TariffGroupTariff.tariffsToString(tariffPlansTableModel.getRows()));
			request.setAttribute("df", daysForward_TF.getText());
			if (ClientUtils.checkStatus(this, getDocument(request)))
				cardLayout1.show(rightPanel, "info"); //показываем панель информации
		}
		else
			cardLayout1.show(rightPanel, "info"); //показываем панель информации
		setData();
	}

}
