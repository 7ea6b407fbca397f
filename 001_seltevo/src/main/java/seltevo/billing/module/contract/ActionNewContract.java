/*
 * Asks for a pattern in NEW mode and opens a ContractEditor for the id the dialog returns. An id
 * of zero or less opens nothing.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class ActionNewContract
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		PatternSelectedDialog select=new PatternSelectedDialog(frame, PatternSelectedDialog.NEW, 0);
		select.setVisible(true);
		int id=select.getId();
		select.dispose();
		if(id>0) ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor((ShellFrame)frame, id));
	}
}
