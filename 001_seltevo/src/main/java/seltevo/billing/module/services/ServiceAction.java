/*
 * Contract for an action run on a tariff and title from a dialog or frame.
 */
package seltevo.billing.module.services;

import javax.swing.JDialog;
import javax.swing.JFrame;

public interface ServiceAction
{
	public void doAction(JDialog parent, String tariffId, String titleId);
	public void doAction(JFrame parent, String tariffId, String titleId);
}
