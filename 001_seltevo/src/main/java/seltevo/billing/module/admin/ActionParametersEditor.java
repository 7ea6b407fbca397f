/*
 * Adds a new EditorParameters, built for the given frame with the text "Настройка...", as a tab in
 * ShellFrame's tabbed pane on each run.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.EditorParameters;

import javax.swing.JFrame;

public class ActionParametersEditor implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ShellFrame.getFrame().getTabbedPane().addTab(new EditorParameters(frame,"Настройка..."));
    }
}
