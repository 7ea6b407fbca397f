package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionTariffOptionEditor
	implements BillingAction
{
	@Override
	public void doAction(JFrame frame, String key)
	{
		// Assumes the passed frame is a ShellFrame; the tab goes to ShellFrame.getFrame().
		TariffOptionEditor editor = new TariffOptionEditor((ShellFrame)frame);
		// init loads the plans and contract groups the editor offers.
		editor.init(frame, "tariff.option", 0);
		
		ShellFrame.getFrame().getTabbedPane().addTab(editor);
	}
}
