package seltevo.billing.module.common;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Toggles the check mark of ListItem rows of a list: a click toggles the row under the mouse, the
 * space bar the highlighted row. Creating it is enough: the constructor attaches it to the list.
 */
public class CheckListener
	extends MouseAdapter
	implements KeyListener
{
	protected final JList<?> list;

	public CheckListener( JList<?> list )
	{
		this.list = list;
		list.addMouseListener( this );
		list.addKeyListener( this );
	}

	@Override
	public void mouseClicked( MouseEvent e )
	{
		int index = list.locationToIndex( e.getPoint() );
		// locationToIndex gives the nearest row; a click below the last row is ignored.
		if( index > -1 && list.getCellBounds( index, index ).contains( e.getPoint() ) )
		{
			doCheck( index );
		}
	}

	@Override
	public void keyPressed( KeyEvent e )
	{
		if( e.getKeyChar() == ' ' )
		{
			doCheck( list.getSelectedIndex() );
		}
	}

	@Override
	public void keyReleased( KeyEvent e )
	{
	}

	@Override
	public void keyTyped( KeyEvent e )
	{
	}

	/**
	 * Toggles the row; does nothing for -1, a disabled list or a row that is not a ListItem.
	 */
	protected void doCheck( int index )
	{
		if( index > -1 && list.isEnabled() )
		{
			Object item = list.getModel().getElementAt( index );
			if( item instanceof ListItem )
			{
				( (ListItem)item ).setSelected( !( (ListItem)item ).isSelected() );
				list.repaint();
			}
		}
	}
}
