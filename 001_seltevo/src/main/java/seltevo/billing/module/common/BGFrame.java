package seltevo.billing.module.common;

import javax.swing.JFrame;

import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Base of the client's main window: holds the client settings it was started with.
 */
public class BGFrame
	extends JFrame
{
	/**
	 * Client settings; set by the subclass when the window is built.
	 */
	protected ClientSetup setup;
}
