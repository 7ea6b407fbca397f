/*
 * Shows a paged, sortable table of per-contract configuration records (contract, key, value) for
 * the current module, filtered by the keys selected in a list and by a contract title. The left
 * side of a split pane holds the key list, which is filled from the service. The right side holds
 * the title field, a record counter, the page panel and the table. A change in key selection, or
 * Enter in the title field, runs newSearch, which resets the page panel and searches again. Any
 * page panel change runs refresh, which searches at the current page. searchContractModuleConfig
 * sends the module id, title, selected keys, table sort and page to the service, then writes the
 * rows, the returned page and the total count back to the UI.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.config.common.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель просмотра настроечных параметров клиентов.
 */
public class ContractModuleConfigPanel extends BGUPanel
{

	/**
	 * Created inside getFilterPanel, so it stays null until jbInit has built the filter panel; the
	 * listener registration below depends on that order.
	 */
	private JList keyList = null;
	private JLabel recordLabel = new JLabel("");

	private BGTextField contractTitle = new BGTextField(15);
	private BGUTable contractModuleConfigTable = null;

	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	private ContractModuleConfigTableModel contractModuleConfigTableModel = null;


	public ContractModuleConfigPanel()
	{
		super();
	}

	@Override
	protected void jbInit()
	{
		// The model must exist before the table, which is built around it.
		this.contractModuleConfigTableModel = new ContractModuleConfigTableModel();
		this.contractModuleConfigTable = new BGUTable(this.contractModuleConfigTableModel);

		this.setLayout(new GridBagLayout());

		// getFilterPanel runs here, before keyList is used further down in jbInit.
		this.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, this.getFilterPanel(), getDataPanel(), 200),
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		// The keys are loaded before the selection listener is attached, so filling the list does
		// not start a search.
		this.performAction("initKeyList");

		// Any property change from the page panel reruns the search at the current page; the
		// property name is not checked.
		this.pagePanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				performAction("refresh");
			}
		});

		this.keyList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events fired while a selection is still being dragged are skipped,
				// so one search runs per finished selection.
				if(!e.getValueIsAdjusting())
					performAction("newSearch");
			}
		});
	}

	private JPanel getFilterPanel()
	{
		this.keyList = new JList();
		this.keyList.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Several keys can be selected at once, and all of them are sent as the key filter.
		this.keyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// The label and both buttons share one row.
		int gridx = 0;
		JPanel pKeyFilterPanel = new JPanel(new GridBagLayout());
		pKeyFilterPanel.add(new JLabel("Фильтр по ключам:"),
				new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
		// Clearing a non-empty selection fires the selection listener, so the table is searched
		// again with no key filter.
		pKeyFilterPanel.add(new SButton(this.clearKeyListSelection, "X", "Очистить выделение списка ключей"),
				new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
		// A null caption keeps the text the action supplies itself.
		pKeyFilterPanel.add(new SButton(this.initKeyList, null, "Перезагрузить список ключей"),
				new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));

		JPanel pFilter = new JPanel(new GridBagLayout());
		pFilter.add(pKeyFilterPanel,
				new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
		pFilter.add(new JScrollPane(this.keyList),
				new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));

		return pFilter;
	}

	/**
	 * Compact button that takes its behaviour from an Action. setAction runs before setText, so an
	 * explicit caption replaces the action's name, while a null caption keeps it.
	 */
	private class SButton extends JButton
	{
		public SButton(Action action, String caption, String toolTip)
		{
			super();
			this.setMargin(new Insets(0, 2, 0, 2));
			if(action != null)
				this.setAction(action);
			if(caption != null)
				this.setText(caption);
			this.setToolTipText(toolTip);
		}
	}

	private JPanel getDataPanel()
	{
		int gridy = 0;

		JPanel pData = new JPanel(new GridBagLayout());

		pData.add(getNavigationPanel(),
				new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));

		pData.add(getTablePanel(),
				new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
		return pData;
	}

	private JPanel getNavigationPanel()
	{
		this.contractTitle.setHorizontalAlignment(JTextField.CENTER);
		// Pressing Enter in the title field runs newSearch, so a changed title starts again from a
		// reset page panel.
		this.contractTitle.setAction(this.newSearchAction);

		int gridx = 0;

		JPanel navigationPanel = new JPanel(new GridBagLayout());

		navigationPanel.add(new JLabel("Фильтр по договору:"),
				new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		navigationPanel.add(this.contractTitle,
				new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

		navigationPanel.add(this.recordLabel,
				new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));

		navigationPanel.add(this.pagePanel,
				new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

		return navigationPanel;
	}

	private JPanel getTablePanel()
	{
		JPanel panelTable = new JPanel(new GridBagLayout());
		panelTable.add(new JScrollPane(this.contractModuleConfigTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 0, 0, 0), 0, 0));

		return panelTable;
	}

	private void searchContractModuleConfig() throws Exception
	{
		// An empty selection gives a zero-length array, not null, so the service receives no keys.
		// Each value is turned into a string with String.valueOf.
		Object[] selectedValues = this.keyList.getSelectedValues();
		String[] selecteds = new String[selectedValues.length];
		for(int i = 0, len = selectedValues.length; i < len; i ++)
			selecteds[i] = String.valueOf(selectedValues[i]);

		// The current table sort and page panel position are passed along, so sorting and paging
		// are done by the service.
		SearchResult<ContractModuleConfig> result = getContext().getPort(ContractModuleConfigService.class).searchContractModuleConfig(getContext().getModuleId(), contractTitle.getText(),
				selecteds, this.contractModuleConfigTable.getSort(), pagePanel.getPage());

		this.contractModuleConfigTableModel.setData(result.getList());
		// The page returned by the service replaces the requested one, keeping the page panel in
		// step with the result, for example with the record count shown next to it.
		this.pagePanel.setPage(result.getPage());
		this.recordLabel.setText("Всего записей: " + result.getPage().getRecordCount());
	}

	DefaultAction refreshAction = new DefaultAction("refresh", "Обновить")
	{
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception
		{
			searchContractModuleConfig();
		}
	};

	/**
	 * This differs from refresh only in calling pagePanel.init() first, so a changed filter does
	 * not reuse the previous page position.
	 */
	DefaultAction newSearchAction = new DefaultAction("newSearch", "Новый поиск")
	{
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception
		{
			pagePanel.init();
			searchContractModuleConfig();
		}
	};

	DefaultAction clearKeyListSelection = new DefaultAction("clearKeyListSelection", "X")
	{
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception
		{
			keyList.clearSelection();
		}
	};

	DefaultAction initKeyList = new DefaultAction("initKeyList", "R")
	{
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception
		{
			// Replacing the model through setModel clears any current selection. If something was
			// selected, that fires the selection listener and starts a new search with no key
			// filter.
			List<String> keys = getContext().getPort(ContractModuleConfigService.class).getKeyList(getContext().getModuleId());

			DefaultListModel listModel = new DefaultListModel();
			for(String key : keys)
				listModel.addElement(key);
			keyList.setModel(listModel);
		}
	};

	private class ContractModuleConfigTableModel extends BGTableModel<ContractModuleConfig>
	{
		public ContractModuleConfigTableModel()
		{
			super(ContractModuleConfigPanel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Договор", 100, 150, 200, "contractTitle", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			addColumn("Ключ", 100, 250, 300, "key", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
			addColumn("Значение", 100, -1, -1, "value", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
		}
	}
}
