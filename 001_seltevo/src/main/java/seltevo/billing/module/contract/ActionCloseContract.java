/*
 * Closes the currently selected tab of the main frame's tabbed pane.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionCloseContract
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		ShellFrame.getFrame().getTabbedPane().removeSelectedTab();
	}
}
