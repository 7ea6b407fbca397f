package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

/**
 * Input of a value made of parts, drawn as one text field. The mask gives the layout: each
 * delimiter character is shown as it is, each run of other characters is a part as wide as the
 * run. For example "+ (   ) " with delimiters "+()" gives the parts of "+7 (347) ...". Every part
 * has a FieldValidator: text it does not accept cannot be typed, and a full part passes the cursor
 * on to the next one.
 */
public class BGMaskTextField
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger( BGMaskTextField.class );

	/**
	 * Rules of one part; num is the part's index, size its width in the mask.
	 */
	public static abstract class FieldValidator
	{
		public boolean isFull( String text, int num, int size )
		{
			return text.length() >= size;
		}

		public boolean isValid( String text, int num, int size )
		{
			return true;
		}
	}

	/**
	 * One part of the value. filled tells that the part holds a complete, valid value.
	 */
	public class MaskTextFieldItem
		extends JTextField
	{
		private static final long serialVersionUID = 1L;

		public boolean filled = false;

		private final int num;
		private final int size;
		private final FieldValidator validator;

		MaskTextFieldItem( int num, int size, FieldValidator validator )
		{
			super( size );
			this.num = num;
			this.size = size;
			this.validator = validator;
			setBorder( BorderFactory.createEmptyBorder() );
			setOpaque( false );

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
					if( !MaskTextFieldItem.this.validator.isValid( result, MaskTextFieldItem.this.num, MaskTextFieldItem.this.size ) )
					{
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					fb.replace( offset, length, text, attrs );
					// A part filled by typing hands the cursor to the next part.
					if( text != null && text.length() > 0 && isFocusOwner()
						&& MaskTextFieldItem.this.validator.isFull( result, MaskTextFieldItem.this.num, MaskTextFieldItem.this.size )
						&& MaskTextFieldItem.this.num + 1 < maskTextFields.size() )
					{
						maskTextFields.get( MaskTextFieldItem.this.num + 1 ).requestFocusInWindow();
					}
				}
			} );

			getDocument().addDocumentListener( new DocumentListener()
			{
				@Override
				public void insertUpdate( DocumentEvent e )
				{
					updateFilled();
				}

				@Override
				public void removeUpdate( DocumentEvent e )
				{
					updateFilled();
				}

				@Override
				public void changedUpdate( DocumentEvent e )
				{
				}
			} );
		}

		private void updateFilled()
		{
			filled = getText().length() > 0 && isFieldValid();
		}

		public boolean isFieldValid()
		{
			return validator.isValid( getText(), num, size );
		}
	}

	protected List<MaskTextFieldItem> maskTextFields = new ArrayList<MaskTextFieldItem>();

	private final String delimiters;
	private final boolean maskStartsWithDelimiter;
	private final List<JLabel> labels = new ArrayList<JLabel>();
	private String copySeparator = "";

	public BGMaskTextField( String mask, String delimiters, FieldValidator... validators )
	{
		super( new GridBagLayout() );
		this.delimiters = delimiters;
		this.maskStartsWithDelimiter = mask.length() > 0 && delimiters.indexOf( mask.charAt( 0 ) ) >= 0;

		int gridx = 0;
		createLeftBox( gridx++ );

		int i = 0;
		while( i < mask.length() )
		{
			char c = mask.charAt( i );
			if( delimiters.indexOf( c ) >= 0 )
			{
				JLabel label = new JLabel( String.valueOf( c ) );
				labels.add( label );
				add( label, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets( 0, 1, 0, 1 ), 0, 0 ) );
				i++;
			}
			else
			{
				int start = i;
				while( i < mask.length() && delimiters.indexOf( mask.charAt( i ) ) < 0 )
				{
					i++;
				}
				int num = maskTextFields.size();
				FieldValidator validator = num < validators.length ? validators[num] : new FieldValidator()
				{
				};
				MaskTextFieldItem item = new MaskTextFieldItem( num, i - start, validator );
				maskTextFields.add( item );
				add( item, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			}
		}

		createRightBox( gridx );
	}

	/**
	 * The panel takes the look of a text field; done here so that it survives a change of the
	 * look and feel.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();
		setBorder( UIManager.getBorder( "TextField.border" ) );
		setBackground( UIManager.getColor( "TextField.background" ) );
	}

	/**
	 * Place for a component left of the parts, in column gridx; nothing by default.
	 */
	protected void createLeftBox( int gridx )
	{
	}

	/**
	 * Place for a component right of the parts, in column gridx; nothing by default.
	 */
	protected void createRightBox( int gridx )
	{
	}

	public String getText( int index )
	{
		return maskTextFields.get( index ).getText();
	}

	public void setText( int index, String text )
	{
		maskTextFields.get( index ).setText( text );
	}

	/**
	 * The parts joined by the separator given to setCopyPasteCutAll ("" by default).
	 */
	public String getText()
	{
		StringBuilder result = new StringBuilder();
		for( MaskTextFieldItem item : maskTextFields )
		{
			if( item != maskTextFields.get( 0 ) )
			{
				result.append( copySeparator );
			}
			result.append( item.getText() );
		}
		return result.toString();
	}

	/**
	 * Splits the text at the delimiters into the parts; text whose part count does not match is
	 * refused and the parts are left as they are.
	 */
	public void setText( String text )
	{
		StringBuilder regex = new StringBuilder();
		for( char c : delimiters.toCharArray() )
		{
			if( regex.length() > 0 )
			{
				regex.append( '|' );
			}
			regex.append( Pattern.quote( String.valueOf( c ) ) );
		}
		String value = text == null ? "" : text.trim();
		String[] tokens = regex.length() == 0 ? new String[] { value } : value.split( regex.toString(), -1 );
		int first = maskStartsWithDelimiter && tokens.length > 0 && tokens[0].trim().length() == 0 ? 1 : 0;
		if( tokens.length - first != maskTextFields.size() )
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		for( int i = 0; i < maskTextFields.size(); i++ )
		{
			maskTextFields.get( i ).setText( tokens[i + first].trim() );
		}
	}

	public void clear()
	{
		for( MaskTextFieldItem item : maskTextFields )
		{
			item.setText( "" );
			item.filled = false;
		}
	}

	/**
	 * Copy, cut and paste in any part act on the whole value: copy puts the parts joined by
	 * separator on the clipboard, cut does so and clears the parts, paste hands the clipboard text
	 * to setText.
	 */
	public void setCopyPasteCutAll( String separator )
	{
		this.copySeparator = separator;
		int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		for( MaskTextFieldItem item : maskTextFields )
		{
			InputMap inputMap = item.getInputMap( JComponent.WHEN_FOCUSED );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, menu ), "maskCopyAll" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK ), "maskCopyAll" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, menu ), "maskCutAll" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK ), "maskCutAll" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, menu ), "maskPasteAll" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK ), "maskPasteAll" );

			item.getActionMap().put( "maskCopyAll", new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e )
				{
					copyAll();
				}
			} );
			item.getActionMap().put( "maskCutAll", new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e )
				{
					copyAll();
					clear();
				}
			} );
			item.getActionMap().put( "maskPasteAll", new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e )
				{
					pasteAll();
				}
			} );
		}
	}

	private void copyAll()
	{
		StringSelection selection = new StringSelection( getText() );
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents( selection, selection );
	}

	private void pasteAll()
	{
		try
		{
			Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor );
			if( data != null )
			{
				setText( data.toString() );
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
	}

	public void setHorizontalAlignment( int alignment )
	{
		for( MaskTextFieldItem item : maskTextFields )
		{
			item.setHorizontalAlignment( alignment );
		}
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		for( Component c : maskTextFields )
		{
			c.setEnabled( enabled );
		}
		for( Component c : labels )
		{
			c.setEnabled( enabled );
		}
	}
}
