/*
 * Handles its action by adding a new GlobalScriptsTabPanel, built from the parent frame, as a tab
 * in the shell frame's tabbed pane.
 */
package seltevo.billing.module.script;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionGlobalScripts implements BillingAction
{
    public ActionGlobalScripts()
	{
	}

	public void doAction( JFrame parentFrame, String parentTabTitle )
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new GlobalScriptsTabPanel( parentFrame ));
	}
}
