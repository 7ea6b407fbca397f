/*
 * Adds a new NewsEditor tab to the shell's tabbed pane; parentFrame and id are not used.
 */
package seltevo.billing.module.news;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class Action implements BillingAction
{
	public void doAction(JFrame parentFrame, String id)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(
        		new NewsEditor());
	}
}
