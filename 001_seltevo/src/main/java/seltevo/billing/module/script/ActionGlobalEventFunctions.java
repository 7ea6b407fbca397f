/*
 * Adds a new ScriptFunctions panel, built with the parent frame and the flag true, as a tab in the
 * shell frame's tabbed pane.
 */
package seltevo.billing.module.script;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionGlobalEventFunctions implements BillingAction
{
    @Override
    public void doAction( JFrame parentFrame, String name )
    {
        ShellFrame.getFrame().getTabbedPane().addTab( new ScriptFunctions( parentFrame, true ) );
    }
}
