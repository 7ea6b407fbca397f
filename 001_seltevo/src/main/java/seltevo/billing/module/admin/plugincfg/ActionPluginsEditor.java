/*
 * Menu action that opens the plugin settings editor as a new tab in the main frame.
 */
package seltevo.billing.module.admin.plugincfg;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionPluginsEditor implements BillingAction {
    public void doAction(JFrame parent, String command) {
        ShellFrame.getFrame().getTabbedPane().addTab(new EditorPlugin(parent));
    }
}
