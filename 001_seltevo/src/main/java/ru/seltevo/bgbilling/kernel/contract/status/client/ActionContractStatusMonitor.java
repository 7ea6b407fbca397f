/*
 * Menu action that opens the contract status monitor as a new tab in the main shell frame's tabbed
 * pane; the args string is not used.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

/**
 * Монитор управления статусом
 */
public class ActionContractStatusMonitor implements BillingAction
{
	public ActionContractStatusMonitor()
	{
	}

	@Override
	public void doAction(JFrame parent, String args)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new ContractStatusMonitorTabPanel(parent));
	}
}
