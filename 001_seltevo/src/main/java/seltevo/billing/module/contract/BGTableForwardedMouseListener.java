package seltevo.billing.module.contract;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

/**
 * Passes the table's mouse events on to a button held in the cell under the mouse (e.g. the
 * history IconButton of a parameter row), so the button is pressed and rolled over as if it lay in
 * the table. The table is repainted over that cell after each forwarded event.
 */
public class BGTableForwardedMouseListener
	extends MouseInputAdapter
{
	private final JTable table;

	/**
	 * The cell the last event went to; when the mouse leaves it, the button gets an exit event.
	 */
	private int lastRow = -1;
	private int lastColumn = -1;

	public BGTableForwardedMouseListener( JTable table )
	{
		this.table = table;
	}

	private void forward( MouseEvent e )
	{
		Point point = e.getPoint();
		int row = table.rowAtPoint( point );
		int column = table.columnAtPoint( point );

		if( ( row != lastRow || column != lastColumn ) && lastRow >= 0 && lastColumn >= 0 )
		{
			dispatch( e, lastRow, lastColumn, MouseEvent.MOUSE_EXITED );
		}
		lastRow = row;
		lastColumn = column;

		if( row >= 0 && column >= 0 )
		{
			dispatch( e, row, column, e.getID() );
		}
	}

	private void dispatch( MouseEvent e, int row, int column, int id )
	{
		if( row >= table.getRowCount() || column >= table.getColumnCount() )
		{
			return;
		}
		Object value = table.getValueAt( row, column );
		if( !( value instanceof AbstractButton ) )
		{
			return;
		}
		Component button = (Component)value;
		Rectangle cell = table.getCellRect( row, column, true );
		button.setBounds( 0, 0, cell.width, cell.height );
		MouseEvent event = new MouseEvent( button, id, e.getWhen(), e.getModifiersEx(), e.getX() - cell.x, e.getY() - cell.y,
			e.getClickCount(), e.isPopupTrigger(), e.getButton() );
		button.dispatchEvent( event );
		table.repaint( cell );
	}

	@Override
	public void mouseClicked( MouseEvent e )
	{
		forward( e );
	}

	@Override
	public void mousePressed( MouseEvent e )
	{
		forward( e );
	}

	@Override
	public void mouseReleased( MouseEvent e )
	{
		forward( e );
	}

	@Override
	public void mouseEntered( MouseEvent e )
	{
		forward( e );
	}

	@Override
	public void mouseExited( MouseEvent e )
	{
		// Outside the table: the button last under the mouse gets its exit event.
		forward( e );
	}

	@Override
	public void mouseMoved( MouseEvent e )
	{
		forward( e );
	}

	@Override
	public void mouseDragged( MouseEvent e )
	{
		forward( e );
	}
}
