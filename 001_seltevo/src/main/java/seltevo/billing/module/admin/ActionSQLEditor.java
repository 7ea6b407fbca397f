/*
 * Adds a new SQLEditor, built for the given frame, as a tab in ShellFrame's tabbed pane each time.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionSQLEditor implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new SQLEditor(frame));
    }
}
