/*
 * Creates a new AboutDialog for the given frame, passing true as the second argument, each time
 * the action runs.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.AboutDialog;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionAboutDialog implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        new AboutDialog(frame,true);
    }
}
