package seltevo.billing.module.contract.reports;

import javax.swing.JLabel;

import seltevo.billing.module.services.ServicePanel;

/**
 * Report panel of a test module (client package seltevo.billing.module.contract.reports): on load
 * it shows the contract and module it was given.
 */
public class ServiceReportPanel
	extends ServicePanel
{
	@Override
	public void setData()
	{
		removeAll();
		add( new JLabel( "report " + cid + "/" + mid ) );
	}
}
