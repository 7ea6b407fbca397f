/*
 * Handles its action by opening a ScriptFunctions tab in the shell frame's tabbed pane, passing
 * false where ActionGlobalEventFunctions passes true.
 */
package seltevo.billing.module.script;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionScriptFunctions implements BillingAction
{
	public ActionScriptFunctions()
	{
	}

	public void doAction( JFrame parentFrame, String parentTabTitle )
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new ScriptFunctions( parentFrame, false ));
	}

}
