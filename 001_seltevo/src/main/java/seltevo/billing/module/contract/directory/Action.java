/*
 * Handles a menu action by opening a new DirectoryEditor, built for the given shell frame, as a
 * tab of the shell frame's tabbed pane.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class Action implements BillingAction {

    public void doAction(JFrame shell, String actionId) {
        ShellFrame.getFrame().getTabbedPane().addTab(new DirectoryEditor((ShellFrame) shell));
    }

}
