/*
 * Opens the tariff-group editor: it builds a TariffPlanGroupEditor on the parent shell frame and
 * adds it as a new tab in the main frame's tabbed pane.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionTariffGroupEditor implements BillingAction{
    @Override
    public void doAction(JFrame parentFrame, String cid) {
        TariffPlanGroupEditor tariffEditPnl = new TariffPlanGroupEditor((ShellFrame)parentFrame);
        ShellFrame.getFrame().getTabbedPane().addTab(tariffEditPnl);
    }
}
