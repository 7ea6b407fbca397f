package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * OK and Cancel buttons at the right; their action commands are OK.command ("ok") and
 * CANCEL.command ("cancel").
 */
public class BGButtonPanelOkCancel
	extends BGButtonPanel
{
	public BGButtonPanelOkCancel()
	{
		super( GLUE, OK, CANCEL );
	}

	public JButton getButtonOk()
	{
		return getButton( OK );
	}
}
