/*
 * Billing menu action that, each time it runs, opens a new DBF viewer tab in the shell frame's
 * tabbed pane.
 */
package ru.seltevo.bgbilling.kernel.util.dbfviewer.client;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionDBFViewer implements BillingAction {

    @Override
    public void doAction( JFrame parentFrame, String selectedPerson ) {
        ShellFrame.getFrame().getTabbedPane().addTab(new DBFViewer(parentFrame));
    }
}
