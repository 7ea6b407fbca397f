package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * "Restore" at the left, OK, Cancel and Help at the right; action commands "reset", "ok",
 * "cancel" and "help".
 */
public class BGButtonPanelRestoreOkCancelHelp
	extends BGButtonPanel
{
	public BGButtonPanelRestoreOkCancelHelp()
	{
		super( RESET, GLUE, OK, CANCEL, HELP );
	}

	public JButton getButtonOK()
	{
		return getButton( OK );
	}
}
