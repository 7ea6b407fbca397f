package seltevo.billing.module.common;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field for a decimal number such as "-12.50". A typed comma becomes a point, and text that
 * cannot start a number is refused.
 */
public class FloatTextField
	extends BGTextField
{
	private static final long serialVersionUID = 1L;

	public FloatTextField()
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
				if( text != null )
				{
					text = text.replace( ',', '.' );
				}
				String current = fb.getDocument().getText( 0, fb.getDocument().getLength() );
				String result = current.substring( 0, offset ) + ( text == null ? "" : text ) + current.substring( offset + length );
				if( result.matches( "-?\\d*(\\.\\d*)?" ) )
				{
					fb.replace( offset, length, text, attrs );
				}
			}
		} );
	}
}
