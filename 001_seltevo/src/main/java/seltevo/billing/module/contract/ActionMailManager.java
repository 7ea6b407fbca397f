/*
 * Adds a MailManager tab, built for the given frame, to the main frame's tabbed pane.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionMailManager
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new MailManager(frame));
	}
}
