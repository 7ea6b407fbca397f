/*
 * Shows one contract's tariff options in two tabs, current and history, and lets the user
 * activate, deactivate or reactivate them. setData fills both tables from two server requests,
 * using the contract id and context inherited from BGPanel. newItem fills the option combo and
 * opens the hidden inline editor. Each option selection refills the mode combo, and OK sends an
 * activate request through stopActivate. deleteItem and editItem act on the selected current row.
 * Each of these flows hides the editor when it ends and reloads both tables after a successful
 * request.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.table.Column;
import ru.seltevo.common.model.Result;

public class ContractTariffOptionEditor
	extends BGPanel
{
	/**
	 * Table model for the Current tab, the only one bound to the selectable table; historyModel
	 * backs the History tab, has no id column and is never read for selection.
	 */
	private BGTableModel<ContractTariffOption> model;
	private BGTableModel<ContractTariffOption> historyModel;
	
	/**
	 * Inline activation form under the current-options table; it stays hidden until newItem shows
	 * it, and optionCb's selection decides what modeCb offers.
	 */
	private JPanel editor = new JPanel(new GridBagLayout());
	private BGUComboBox<TariffOption> optionCb = new BGUComboBox<>(TariffOption.class);
	private BGUComboBox<TariffOptionActivateMode> modeCb = new BGUComboBox<>(TariffOptionActivateMode.class);
	
	public ContractTariffOptionEditor()
	{
		// Set before jbInit and set again in init after super.init, so the field ends as
		// "tariff.option" whatever module argument the panel is initialised with.
		this.module = "tariff.option";
		
		jbInit();
	}
	
	private void jbInit()
	{
		model = new BGTableModel<ContractTariffOption>("options")
		{
			@Override
			protected void initColumns()
			{
				addColumn("№", String.class, -1, 30, 50, "id", true);
				addColumn("Название", String.class, -1, 150, -1, "optionTitle", false);
				addColumn("Время активации", Column.DateTime.class, -1, 150, -1, "timeFrom", false);
				addColumn("Время окончания", Column.DateTime.class, -1, 150, -1, "timeTo", false);
				addColumn("Стоимость активации", "summa", true);
			}
		};
		
		historyModel = new BGTableModel<ContractTariffOption>("options_history")
		{
			@Override
			protected void initColumns()
			{
				addColumn("Название", String.class, -1, 150, -1, "optionTitle", false);
				addColumn("Время активации", Column.DateTime.class, -1, 150, -1, "timeFrom", false);
				addColumn("Время окончания", Column.DateTime.class, -1, 150, -1, "timeTo", false);
				addColumn("Стоимость активации", "summa", true);
			}
		};
		
		BGUTable table = new BGUTable(model);
		
		editor.setBorder(new BGTitleBorder(" Редактор "));
		
		editor.add(new JLabel("Опция:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		editor.add(optionCb, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		editor.add(new JLabel("Режим:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		editor.add(modeCb, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		editor.add(okCancel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		okCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the "ok" command activates; any other command, such as cancel, reaches
				// stopActivate(false), which just hides the editor.
				stopActivate("ok".equals(e.getActionCommand()));
			}
		});
		optionCb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Every selection change in the option combo fetches that option's activation
				// modes again.
				reloadModeCombo();
			}
		});

		editor.setVisible(false);
		
		
		JTabbedPane pane = new JTabbedPane();

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pane.add(panel, "Текущие");

		
		pane.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(new BGUTable(historyModel))), "История");
		
		setLayout(new BorderLayout());
		add(pane, BorderLayout.CENTER);
	}

	@Override
	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		
		// Overrides whatever super.init did with the module argument, so every request from this
		// panel targets the tariff option module.
		this.module = "tariff.option";
	}

	@Override
	public void setData()
	{
		// One timestamp feeds both requests, so the current list and the history list are taken at
		// the same moment.
		Date date = new Date();
		
		Request req = getContext().newRequest("ContractTariffOption", "list");
		req.setContractID(cid);
		req.setAttribute("date", TimeUtils.format(date, "dd.MM.yyyy HH:mm:ss"));
		Result<ContractTariffOption> result = getContext().getResponseResult(req, ContractTariffOption.class);
		// A null result leaves the rows already in the table, so a failed reload shows stale data
		// rather than an empty table.
		if (result != null)
			model.setData(result.getList());
		
		req = getContext().newRequest("ContractTariffOption", "history");
		req.setContractID(cid);
		req.setAttribute("date", TimeUtils.format(date, "dd.MM.yyyy HH:mm:ss"));
		result = getContext().getResponseResult(req, ContractTariffOption.class);
		if (result != null)
			historyModel.setData(result.getList());
	}

	private void reloadModeCombo()
	{
		TariffOption option = optionCb.getSelectedItem();
		
		// With no option selected, modeCb keeps its previous items, so a stale mode can still be
		// selected.
		if (option != null)
		{
			Request req = getContext().newRequest("TariffOption", "activateModeList");
			req.setAttribute("option_id", option.getId());
			// Here the date goes in as a Date object, while setData sends it as a "dd.MM.yyyy
			// HH:mm:ss" string.
			req.setAttribute("date", new Date());

			Result<TariffOptionActivateMode> result = getContext().getResponseResult(req, TariffOptionActivateMode.class);
			if (result != null)
				modeCb.setItems(result.getList());
		}
	}


	@Override
	public void newItem()
	{
		// Only the options the server lists as available for this contract are offered.
		Request req = getContext().newRequest("ContractTariffOption", "availableOptionList");
		req.setContractID(cid);
		
		Result<TariffOption> result = getContext().getResponseResult(req, TariffOption.class);
		if (result != null)
			optionCb.setItems(result.getList());
		
		// Called explicitly so the mode list matches the option selected after the refill, without
		// depending on whether setItems fires a selection event.
		reloadModeCombo();
	
		editor.setVisible(true);
	}

	private void stopActivate(boolean activate)
	{
		TariffOption option = optionCb.getSelectedItem();
		TariffOptionActivateMode mode = modeCb.getSelectedItem();
		
		if (activate)
		{
			// Both an option and a mode must be chosen; on the error path the editor is still
			// hidden below, so the user must start again with newItem.
			if (option == null || mode == null)
			{
				JOptionPane.showMessageDialog(this, "Выберите опцию и режим активации!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				Request req = getContext().newRequest("ContractTariffOption", "activate");
				req.setContractID(cid);
				req.setAttribute("option_id", option.getId());
				req.setAttribute("mode_id", mode.getId());
					
				// Both tables reload only when the status check on the response passes; otherwise
				// the panel shows its previous data.
				if (ClientUtils.checkStatus(getContext().getDocument(req)))
					setData();
			}
		}
		
		editor.setVisible(false);
	}
	
	@Override
	public void deleteItem()
	{
		ContractTariffOption option = model.getSelectedRow();
		
		if (option == null)
		{
			JOptionPane.showMessageDialog(this, "Выберите опцию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		else if (option.getTimeTo() == null)
		{
			// Reached only for rows with no end time, that is, still open; rows that already have
			// an end time are skipped without any message, and only the editor is hidden.
			int status = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите деактивировать опцию?", "Удаление", JOptionPane.YES_NO_OPTION);
			if (status == JOptionPane.YES_OPTION)
			{
				Request req = getContext().newRequest("ContractTariffOption", "deactivate");
				req.setContractID(cid);
				req.setAttribute("id", option.getId());
				
				if (ClientUtils.checkStatus(getContext().getDocument(req)))
					setData();
			}
		}
		
		editor.setVisible(false);
	}
	
	@Override
	public void editItem()
	{
		ContractTariffOption option = model.getSelectedRow();
		
		if (option == null)
		{
			JOptionPane.showMessageDialog(this, "Выберите опцию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		else if (option.getTimeTo() != null && option.getDeactivatedTime() != null)
		{
			// Reactivation is offered only when the row has both an end time and a deactivation
			// time; a row with just an end time falls through without a prompt.
			int status = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите реактивировать опцию?", "Реактивация", JOptionPane.YES_NO_OPTION);
			if (status == JOptionPane.YES_OPTION)
			{
				Request req = getContext().newRequest("ContractTariffOption", "reactivate");
				req.setContractID(cid);
				req.setAttribute("id", option.getId());
				
				if (ClientUtils.checkStatus(getContext().getDocument(req)))
					setData();
			}
		}
		
		// As in deleteItem, any half-filled activation form is discarded, whatever the outcome.
		editor.setVisible(false);
	}
}
