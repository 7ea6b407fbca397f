/*
 * Opens a new tariff plan editor as a tab in the shell's tabbed pane; the passed frame must be a
 * ShellFrame, or the cast throws.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionNewTariffPlansEditor implements BillingAction {
	@Override
	public void doAction(JFrame frame, String key) {
		NewTariffPlanEditor __editor = new NewTariffPlanEditor((ShellFrame) frame);
		ShellFrame.getFrame().getTabbedPane().addTab(__editor);
	}
}
