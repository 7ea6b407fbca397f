/*
 * Lets the user choose which open tabs to close. The dialog is given every open tab, and each
 * entry still in its list after setVisible returns is removed from the tabbed pane. Nothing
 * happens when no tabs are open.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.TabbedClose;

import java.util.Vector;

import javax.swing.JFrame;

public class ActionCloseContracts
	implements BillingAction
{
	public void doAction(JFrame frame, String param)
	{
		BGTabPanel[] tabs=ShellFrame.getFrame().getTabbedPane().getTabs();
		if(tabs==null || tabs.length==0) return;

		TabbedClose dial=new TabbedClose(frame);
		dial.setTabsList(tabs);
		dial.setVisible(true);
		Vector<Object> list=dial.getTabsList();
		for(int i=0; i<list.size(); i++) ShellFrame.getFrame().getTabbedPane().removeTab((BGTabPanel)list.elementAt(i));
		dial.dispose();
		dial=null;
	}
}
