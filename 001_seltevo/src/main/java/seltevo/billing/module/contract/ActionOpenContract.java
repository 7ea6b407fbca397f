/*
 * Shows the contract-open tab, keeping one instance per active database info in a static map.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.DBInfoManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class ActionOpenContract
	implements BillingAction
{
	/**
	 * Soft references let unused instances be collected. A cleared or missing entry creates a new
	 * instance, while a reused one is refreshed with setData before it is added again.
	 */
	private static Map<Object, SoftReference<ContractOpen>> openMap=new HashMap<Object, SoftReference<ContractOpen>>(4);

	public void doAction(JFrame frame, String param)
	{
		Object db=DBInfoManager.getManager().getActiveDBInfo();

		SoftReference<ContractOpen> openRef=openMap.get(db);
		ContractOpen open=openRef!=null ? openRef.get() : null;
		if(open==null)
		{
			open=new ContractOpen((ShellFrame)frame);
			openMap.put(db, new SoftReference<ContractOpen>(open));
		} else{
			open.setData();
		}
		ShellFrame.getFrame().getTabbedPane().addTab(open);
	}

}
