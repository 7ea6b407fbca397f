/*
 * Fetches HelpSystem.getHelpSystem("bgbilling") and makes it visible each time the action runs.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BillingAction;
import seltevo.help.HelpSystem;

import javax.swing.JFrame;

public class ActionOpenHelp implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        HelpSystem HS=HelpSystem.getHelpSystem("bgbilling");
        HS.setVisible(true);
    }
}
