package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Borders used by the client's panels.
 */
public class BGBorderFactory
{
	/**
	 * Border that takes no room, e.g. for a list inside a framed scroll pane.
	 */
	public static Border createEmptyBorder()
	{
		return BorderFactory.createEmptyBorder();
	}
}
