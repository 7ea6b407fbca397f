package seltevo.billing.module.common;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Text field for a set of numbers between min and max, entered as numbers, ranges and steps
 * ("1-5,7"; see ClientUtils.checkValues), kept as a bit mask: bit n is set when n is in the set,
 * so 0 is the empty set. The text is brought to the "1-5,7" form when the field loses focus.
 */
public class MaskInputTextField
	extends JTextField
{
	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;

	public MaskInputTextField( int min, int max, int columns )
	{
		super( columns );
		this.min = min;
		this.max = max;

		addFocusListener( new FocusAdapter()
		{
			@Override
			public void focusLost( FocusEvent e )
			{
				normalize();
			}
		} );
	}

	private void normalize()
	{
		ClientUtils.checkValues( this, min, max );
	}

	/**
	 * The mask of the numbers entered; numbers outside [min, max] are dropped.
	 */
	public long getLong()
	{
		normalize();
		return Utils.packValues( Utils.stringToList( getText() ), 0 );
	}

	public void setLong( long mask )
	{
		setText( Utils.unpackValues( mask, 0 ) );
		normalize();
	}
}
