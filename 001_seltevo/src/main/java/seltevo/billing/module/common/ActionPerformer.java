package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Component that passes its own action events to registered listeners.
 */
public interface ActionPerformer
{
	public void addActionListener( ActionListener l );

	public void removeActionListener( ActionListener l );

	/**
	 * Sends the event to every registered listener.
	 */
	public void fireActionPerformed( ActionEvent e );
}
