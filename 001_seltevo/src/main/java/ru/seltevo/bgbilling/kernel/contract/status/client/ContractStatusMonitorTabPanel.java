/*
 * Places a ContractStatusMonitorPanel inside a tab so that it fills the whole tab, and sends the
 * tab's new, edit, delete and refresh commands to that panel by action name. The constructor
 * records the parent frame and module, builds the inner panel, then lays it out and runs refresh
 * at once, so data appears when the tab opens. setData repeats that same refresh.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;

/**
 * Вкладка с монитором статуса договоров.
 */
public class ContractStatusMonitorTabPanel extends BGTabPanel
{
	private ContractStatusMonitorPanel contractStatusMonitorPanel = null;

	public ContractStatusMonitorTabPanel(JFrame parenFrame)
	{
		super("contractStatusMonitor", "Монитор статуса");
		this.parentFrame = parenFrame;
		// The module identifier is set here, before the inner panel is created.
		this.module = "contract.status";

		this.contractStatusMonitorPanel = new ContractStatusMonitorPanel();

		jbInit();
	}

	private void jbInit()
	{
		this.setLayout(new GridBagLayout());

		this.add(contractStatusMonitorPanel,
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.contractStatusMonitorPanel.performAction("refresh");
	}

	@Override
	public void newItem()
	{
		this.contractStatusMonitorPanel.performAction("new");
	}

	@Override
	public void editItem()
	{
		this.contractStatusMonitorPanel.performAction("edit");
	}

	@Override
	public void deleteItem()
	{
		this.contractStatusMonitorPanel.performAction("delete");
	}

	@Override
	public void setData()
	{
		this.contractStatusMonitorPanel.performAction("refresh");
	}
}
