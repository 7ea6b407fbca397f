package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionScriptLibrary implements BillingAction {

    /**
     * Each call adds a new script library tab to the shell frame's tab pane.
     */
    public void doAction(JFrame parentFrame, String arg1) {
        ScriptLibraryTabPanel panel = new ScriptLibraryTabPanel(parentFrame);
        // init builds the list and editor forms and loads the list.
        panel.init(parentFrame, "script", 0);
        ShellFrame.getFrame().getTabbedPane().addTab(panel);
    }
}
