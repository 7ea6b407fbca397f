package seltevo.billing.module.common.table;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Flat button showing only an icon, used as a table cell value.
 */
public class IconButton extends JButton
{
	public IconButton(Icon icon)
	{
		super(icon);
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
	}
}
