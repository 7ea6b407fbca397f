package seltevo.billing.module.common;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import ru.seltevo.common.model.Id;

/**
 * Combo box of the client panels. Items are usually ComboBoxItem; getSelectedId and setSelectedId
 * work on the item's object (its id) as a string.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class BGComboBox
	extends JComboBox
{
	private static final long serialVersionUID = 1L;

	/**
	 * An entry drawn as a line; it cannot be selected.
	 */
	public static final Object SEPARATOR = new Object()
	{
		@Override
		public String toString()
		{
			return "---";
		}
	};

	private static final JSeparator separatorComponent = new JSeparator( JSeparator.HORIZONTAL );

	public BGComboBox()
	{
	}

	public BGComboBox( Vector<Object> items )
	{
		super( items );
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// The look and feel's renderer is wrapped so that SEPARATOR is drawn as a line.
		final ListCellRenderer renderer = getRenderer();
		setRenderer( new ListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
														   boolean cellHasFocus )
			{
				if( value == SEPARATOR )
				{
					return separatorComponent;
				}
				return renderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			}
		} );
	}

	@Override
	public void setSelectedItem( Object item )
	{
		if( item != SEPARATOR )
		{
			super.setSelectedItem( item );
		}
	}

	/**
	 * Id of the selected item as a string: the object of a ComboBoxItem, the id of an Id item, the
	 * item itself otherwise. No selection (or a null object) gives "".
	 */
	public String getSelectedId()
	{
		Object id = idOf( getSelectedItem() );
		return id == null ? "" : String.valueOf( id );
	}

	/**
	 * Selects the first item whose id (see getSelectedId) equals id; with no match the selection is
	 * left as it is.
	 */
	public void setSelectedId( String id )
	{
		for( int i = 0; i < getItemCount(); i++ )
		{
			Object itemId = idOf( getItemAt( i ) );
			if( itemId != null && String.valueOf( itemId ).equals( id ) )
			{
				setSelectedIndex( i );
				return;
			}
		}
	}

	private static Object idOf( Object item )
	{
		if( item instanceof ComboBoxItem )
		{
			return ( (ComboBoxItem)item ).getObject();
		}
		if( item instanceof Id )
		{
			return ( (Id)item ).getId();
		}
		return item;
	}
}
