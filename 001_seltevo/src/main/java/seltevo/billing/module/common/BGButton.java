package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Button of the client panels. setColumns fixes the preferred width to a number of characters,
 * like a text field.
 */
public class BGButton
	extends JButton
{
	private static final long serialVersionUID = 1L;

	private int columns = 0;

	public BGButton()
	{
	}

	public BGButton( String text )
	{
		super( text );
	}

	/**
	 * A button with a text and an action command whose clicks go to the listener.
	 */
	public BGButton( String text, String command, ActionListener listener )
	{
		super( text );
		setActionCommand( command );
		addActionListener( listener );
	}

	/**
	 * Width in characters of 'm'; 0 gives the natural width.
	 */
	public void setColumns( int columns )
	{
		this.columns = columns;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if( columns > 0 )
		{
			Insets insets = getInsets();
			size.width = columns * getFontMetrics( getFont() ).charWidth( 'm' ) + insets.left + insets.right;
		}
		return size;
	}
}
