/*
 * Adds a new WebLogViewer, built for the given frame, as a tab in ShellFrame's tabbed pane on
 * every run.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

/** Просмотр логов WEB-сервера */
public class ActionWebLogViewer implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new WebLogViewer(frame));
    }
}
