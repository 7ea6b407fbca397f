/*
 * Runs as a billing menu action that opens a new QueryLogViewer as a tab in the shell frame's
 * tabbed pane; the current module name is not used.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionQueryLogViewer implements BillingAction
{
	public void doAction(JFrame parentFrame, String currentModule)
	{
		 ShellFrame.getFrame().getTabbedPane().addTab(new QueryLogViewer(parentFrame));
	}
}
