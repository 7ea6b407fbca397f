/*
 * Adds a PatternEditor tab. The frame passed in is cast, so it must be a ShellFrame.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.contract.pattern.PatternEditor;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ActionPatternContractEditor
	extends JPanel
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		ShellFrame.getFrame().getTabbedPane().addTab(new PatternEditor((ShellFrame)frame));
	}
}
