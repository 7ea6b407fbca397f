/*
 * Adds a new EditorModuleAndServiceTabPanel, built for the given frame, to ShellFrame's tabbed
 * pane on each run.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionModulesEditor implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new EditorModuleAndServiceTabPanel(frame));
    }
}
