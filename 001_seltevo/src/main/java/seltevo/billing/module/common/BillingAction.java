package seltevo.billing.module.common;

import javax.swing.JFrame;

/**
 * Command run by a menu item or a toolbar button. The class is instantiated through its no-argument
 * constructor on every click.
 */
public interface BillingAction
{
	/**
	 * @param frame main window
	 * @param key name of the command, as a rule the class name written in the menu
	 */
	public void doAction( JFrame frame, String key );
}
