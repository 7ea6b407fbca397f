/*
 * Opens a new tab in the shell frame's tabbed pane, holding a fresh registry-load panel built on
 * the given main frame.
 */
package seltevo.billing.module.integration;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionPaymentLoad implements BillingAction
{
	public ActionPaymentLoad()
	{
	}

	@Override
	public void doAction(JFrame mainFrame, String moduleId)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new RegistryLoadTabPanel(mainFrame));
	}
}
