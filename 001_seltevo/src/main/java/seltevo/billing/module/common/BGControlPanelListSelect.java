package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

import ru.seltevo.common.Utils;

/**
 * A list of ListItem rows with check marks, and buttons to check all, clear and invert. The values
 * are the "id" attributes of the checked rows. A change made by the user fires "itemChange".
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class BGControlPanelListSelect
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JList list = new JList( new DefaultListModel() );
	private final JPanel buttons = new JPanel( new GridLayout( 1, 0, 5, 0 ) );
	private final BGButton allButton = new BGButton( "Все" );
	private final BGButton clearButton = new BGButton( "Сброс" );
	private final BGButton invertButton = new BGButton( "Инверт." );

	public BGControlPanelListSelect()
	{
		this( false );
	}

	/**
	 * @param visibleRows rows the list shows without scrolling
	 */
	public BGControlPanelListSelect( int visibleRows )
	{
		this( false );
		list.setVisibleRowCount( visibleRows );
	}

	/**
	 * @param singleSelection at most one row can be checked; the buttons are hidden
	 */
	public BGControlPanelListSelect( final boolean singleSelection )
	{
		super( new GridBagLayout() );

		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		list.setCellRenderer( new CheckCellRenderer() );

		new CheckListener( list )
		{
			@Override
			protected void doCheck( int index )
			{
				if( index < 0 || !list.isEnabled() || !( list.getModel().getElementAt( index ) instanceof ListItem ) )
				{
					return;
				}
				ListItem item = (ListItem)list.getModel().getElementAt( index );
				// Checking a row in single mode clears the others first.
				if( singleSelection && !item.isSelected() )
				{
					setListItemSelected( false );
				}
				super.doCheck( index );
				fireItemChange();
			}
		};

		for( BGButton button : new BGButton[] { allButton, clearButton, invertButton } )
		{
			button.setMargin( new Insets( 2, 2, 2, 2 ) );
			buttons.add( button );
		}
		allButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setListItemSelected( true );
				fireItemChange();
			}
		} );
		clearButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setListItemSelected( false );
				fireItemChange();
			}
		} );
		invertButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				ListModel model = list.getModel();
				for( int i = 0; i < model.getSize(); i++ )
				{
					if( model.getElementAt( i ) instanceof ListItem )
					{
						ListItem item = (ListItem)model.getElementAt( i );
						item.setSelected( !item.isSelected() );
					}
				}
				list.repaint();
				fireItemChange();
			}
		} );
		buttons.setVisible( !singleSelection );

		add( new JScrollPane( list ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( buttons, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
	}

	private void fireItemChange()
	{
		// The values differ so that the event is not dropped.
		firePropertyChange( "itemChange", "1", "2" );
	}

	/**
	 * The list; its model holds the ListItem rows.
	 */
	public JList getList()
	{
		return list;
	}

	/**
	 * Ids of the checked rows in list order, comma separated ("" for none).
	 */
	public String getListValues()
	{
		StringBuilder result = new StringBuilder();
		ListModel model = list.getModel();
		for( int i = 0; i < model.getSize(); i++ )
		{
			Object element = model.getElementAt( i );
			if( element instanceof ListItem && ( (ListItem)element ).isSelected() )
			{
				if( result.length() > 0 )
				{
					result.append( ',' );
				}
				result.append( ( (ListItem)element ).getAttribute( "id" ) );
			}
		}
		return result.toString();
	}

	/**
	 * Checks exactly the rows whose id is in the comma separated list; null or "" clears all.
	 */
	public void setListValues( String values )
	{
		Set<String> ids = new HashSet<String>( Utils.stringToList( values ) );
		ListModel model = list.getModel();
		for( int i = 0; i < model.getSize(); i++ )
		{
			Object element = model.getElementAt( i );
			if( element instanceof ListItem )
			{
				ListItem item = (ListItem)element;
				item.setSelected( ids.contains( String.valueOf( item.getAttribute( "id" ) ) ) );
			}
		}
		list.repaint();
	}

	/**
	 * Checks or clears every row.
	 */
	public void setListItemSelected( boolean selected )
	{
		ListModel model = list.getModel();
		for( int i = 0; i < model.getSize(); i++ )
		{
			if( model.getElementAt( i ) instanceof ListItem )
			{
				( (ListItem)model.getElementAt( i ) ).setSelected( selected );
			}
		}
		list.repaint();
	}

	/**
	 * The checked ids as a bit mask: bit n for id n (ids 0..63).
	 */
	public long getValue()
	{
		return Utils.enumToMask( getListValues() );
	}

	public void setTitledBorder1( Border border )
	{
		setBorder( border );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		list.setEnabled( enabled );
		allButton.setEnabled( enabled );
		clearButton.setEnabled( enabled );
		invertButton.setEnabled( enabled );
	}

	private static class CheckCellRenderer
		extends JCheckBox
		implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		CheckCellRenderer()
		{
			setOpaque( true );
			setBorder( BorderFactory.createEmptyBorder( 1, 5, 1, 5 ) );
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
													   boolean cellHasFocus )
		{
			setFont( list.getFont() );
			setText( value == null ? "" : String.valueOf( value ) );
			setSelected( value instanceof ListItem && ( (ListItem)value ).isSelected() );
			setEnabled( list.isEnabled() );
			setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
			setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
			return this;
		}
	}
}
