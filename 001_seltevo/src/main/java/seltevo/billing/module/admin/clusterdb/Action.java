/*
 * Each call builds a new ClusterDBAgent with the given parent frame and adds it as a tab to the
 * shell frame's tabbed pane.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class Action
    implements BillingAction
{
    public Action()
    {
    }

    public void doAction(JFrame parentFrame, String module)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new ClusterDBAgent(parentFrame));
    }
}
