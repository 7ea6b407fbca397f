package seltevo.billing.module.common;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field for an integer. Only text that is (the start of) an integer can be entered; a minus
 * only while the minimum is negative. When the field loses focus a value outside
 * [minValue, maxValue] is set to the nearest bound.
 */
public class IntTextField
	extends BGTextField
{
	private static final long serialVersionUID = 1L;

	private long minValue = Long.MIN_VALUE;
	private long maxValue = Long.MAX_VALUE;

	public IntTextField()
	{
		( (AbstractDocument)getDocument() ).setDocumentFilter( new DocumentFilter()
		{
			@Override
			public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr )
				throws BadLocationException
			{
				replace( fb, offset, 0, string, attr );
			}

			@Override
			public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
				throws BadLocationException
			{
				String current = fb.getDocument().getText( 0, fb.getDocument().getLength() );
				String result = current.substring( 0, offset ) + ( text == null ? "" : text ) + current.substring( offset + length );
				if( isAllowed( result ) )
				{
					fb.replace( offset, length, text, attrs );
				}
			}
		} );

		addFocusListener( new FocusAdapter()
		{
			@Override
			public void focusLost( FocusEvent e )
			{
				checkRange();
			}
		} );
	}

	private boolean isAllowed( String text )
	{
		return text.matches( minValue < 0 ? "-?\\d*" : "\\d*" );
	}

	private void checkRange()
	{
		String text = getText().trim();
		if( text.length() == 0 || "-".equals( text ) )
		{
			return;
		}
		long value = getValue();
		if( value < minValue )
		{
			setText( String.valueOf( minValue ) );
		}
		else if( value > maxValue )
		{
			setText( String.valueOf( maxValue ) );
		}
	}

	/**
	 * The value entered; an empty field gives 0. A number too long for a long is taken as the
	 * bound it passes.
	 */
	public long getValue()
	{
		String text = getText().trim();
		if( text.length() == 0 || "-".equals( text ) )
		{
			return 0;
		}
		try
		{
			return Long.parseLong( text );
		}
		catch( NumberFormatException e )
		{
			return text.startsWith( "-" ) ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
	}

	public void setMinValue( long minValue )
	{
		this.minValue = minValue;
	}

	public void setMaxValue( long maxValue )
	{
		this.maxValue = maxValue;
	}
}
