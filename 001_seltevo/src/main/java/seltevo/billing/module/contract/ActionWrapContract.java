/*
 * Reissues the contract open in the selected tab. Its id goes to the pattern dialog in WRAP mode,
 * and a positive id returned opens a new editor.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ActionWrapContract
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		Component tab=ShellFrame.getFrame().getTabbedPane().getSelectedTab();
		if(tab==null || !(tab instanceof ContractEditor))
		{
			JOptionPane.showMessageDialog(frame, "Откройте карточку переоформляемого договора!", "Ошибка переоформления договора", JOptionPane.ERROR_MESSAGE);
			return;
		}

		int cid=((ContractEditor)tab).getContractID();

		PatternSelectedDialog select=new PatternSelectedDialog(frame, PatternSelectedDialog.WRAP, cid);
		select.setVisible(true);
		// From here cid holds the dialog's result, not the original contract.
		cid=select.getId();
		select.dispose();
		if(cid>0) ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor((ShellFrame)frame, cid));
	}
}
