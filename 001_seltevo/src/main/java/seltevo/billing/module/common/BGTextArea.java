package seltevo.billing.module.common;

import javax.swing.JTextArea;

/**
 * Multi-line text area of the client panels.
 */
public class BGTextArea
	extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public BGTextArea()
	{
	}
}
