/*
 * Calls ShellFrame.close() with no arguments whenever the action runs.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionQuit implements BillingAction 
{
    public void doAction(JFrame frame, String key) 
    {
        ShellFrame.close();
    }
}
