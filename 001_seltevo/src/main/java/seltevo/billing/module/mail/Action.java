/*
 * Adds a MailAgent tab to the shell's tabbed pane; parentFrame must be a ShellFrame or the cast
 * fails.
 */
package seltevo.billing.module.mail;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class Action implements BillingAction
{
	public void doAction(JFrame parentFrame, String id)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(
        		new MailAgent((ShellFrame)parentFrame));
	}
}
