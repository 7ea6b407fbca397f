package seltevo.billing.module.common;

import javax.swing.JToggleButton;

/**
 * Toggle button of the client panels.
 */
public class BGToggleButton
	extends JToggleButton
{
	private static final long serialVersionUID = 1L;

	public BGToggleButton()
	{
	}
}
