package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Inline editor of one rounding range ("from:to:step") of a RangeList. It starts hidden; the list
 * shows it for an item and learns the result when it hides again. OK writes the fields into the
 * item, Cancel leaves the item as it was.
 */
class RangeEditor extends JPanel
{
	private IntTextField from = new IntTextField();
	private IntTextField to = new IntTextField();
	private IntTextField step = new IntTextField();
	private RoundListItem item;

	public RangeEditor()
	{
		setLayout( new GridBagLayout() );
		setBorder( new BGTitleBorder( " Диапазон " ) );
		from.setColumns( 6 );
		to.setColumns( 6 );
		step.setColumns( 6 );

		JButton ok = new JButton( "OK" );
		JButton cancel = new JButton( "Отмена" );
		ok.setMargin( new Insets( 2, 2, 2, 2 ) );
		cancel.setMargin( new Insets( 2, 2, 2, 2 ) );

		add( new JLabel( "От" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( from, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( new JLabel( "до" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( to, new GridBagConstraints( 3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( new JLabel( "кратно" ), new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( step, new GridBagConstraints( 5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( ok, new GridBagConstraints( 6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		add( cancel, new GridBagConstraints( 7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		ok.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				if ( from.getText().trim().length() == 0 || to.getText().trim().length() == 0 || step.getValue() <= 0 )
				{
					JOptionPane.showMessageDialog( RangeEditor.this, "Укажите границы диапазона и шаг округления больше нуля", "Ошибка", JOptionPane.ERROR_MESSAGE );
					return;
				}
				item.setData( from.getValue() + ":" + to.getValue() + ":" + step.getValue() );
				setVisible( false );
			}
		} );
		cancel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );
		setVisible( false );
	}

	/**
	 * Fills the fields from the item; a new item (no data yet) gives empty fields.
	 */
	public void setData( RoundListItem item )
	{
		this.item = item;
		String[] values = item.getData() != null ? item.getData().split( ":" ) : new String[0];
		from.setText( values.length == 3 ? values[0].trim() : "" );
		to.setText( values.length == 3 ? values[1].trim() : "" );
		step.setText( values.length == 3 ? values[2].trim() : "" );
	}
}
