/*
 * Payment registry loader: passes 0 and its title to RegistryLoad and sets both table headers
 * before init and setData run.
 */
package seltevo.billing.module.integration;

import javax.swing.JFrame;

public class PaymentLoad extends RegistryLoad
{
	public PaymentLoad(JFrame mainFrame)
	{
		super(mainFrame, 0, "Платежи");

		registersTable.setHeader(rb_name, moduleDoc, "payment_register");
		registerItemsTable.setHeader(rb_name, moduleDoc, "payment_register_item");

		init();
		setData();
	}
}
