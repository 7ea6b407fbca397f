/*
 * Charge registry loader: passes 1 and its title to RegistryLoad and sets both table headers
 * before init and setData run.
 */
package seltevo.billing.module.integration;

import javax.swing.JFrame;

public class ChargeLoad extends RegistryLoad
{

	public ChargeLoad(JFrame mainFrame)
	{
		super(mainFrame, 1, "Расходы");

		registersTable.setHeader(rb_name, moduleDoc, "charge_register");
		registerItemsTable.setHeader(rb_name, moduleDoc, "charge_register_item");

		init();
		setData();
	}

}
