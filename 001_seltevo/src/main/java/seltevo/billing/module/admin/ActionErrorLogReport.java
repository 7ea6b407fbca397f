/*
 * Adds a new ErrorLogViewer as a tab in ShellFrame's tabbed pane each time the action runs.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionErrorLogReport implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new ErrorLogViewer());
    }
}
