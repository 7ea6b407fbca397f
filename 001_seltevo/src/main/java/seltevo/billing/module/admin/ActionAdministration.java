/*
 * Adds a new AdminPanel as a tab in ShellFrame's tabbed pane each time the action runs. The passed
 * frame goes only to the panel, not to the tab pane lookup.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.bgsecure.AdminPanel;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionAdministration implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new AdminPanel(frame));
    }
}
