/*
 * Deletes the contract shown in the selected tab. Any tab other than a ContractEditor gets an
 * error message. The tab is closed only when deleteContract returns true.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ActionDeleteContract
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		Component tab=ShellFrame.getFrame().getTabbedPane().getSelectedTab();
		if(tab==null || !(tab instanceof ContractEditor))
		{
			JOptionPane.showMessageDialog(frame, "Откройте карточку удаляемого договора!", "Ошибка удаления договора", JOptionPane.ERROR_MESSAGE);
		} else if (((ContractEditor)tab).deleteContract()){
			ShellFrame.getFrame().getTabbedPane().removeSelectedTab();
		}
	}
}
