package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.JTextComponent;

/**
 * Combo box whose editor takes a decimal number; the list offers ready values. getText and setText
 * work on the number shown.
 */
public class FloatComboBox
	extends BGComboBox
{
	private static final long serialVersionUID = 1L;

	public FloatComboBox()
	{
		setEditor( new BasicComboBoxEditor()
		{
			@Override
			protected JTextField createEditorComponent()
			{
				FloatTextField field = new FloatTextField();
				field.setBorder( null );
				return field;
			}
		} );
	}

	/**
	 * The text in the editor when the box is editable, otherwise the selected value.
	 */
	public String getText()
	{
		if( isEditable() )
		{
			return ( (JTextComponent)getEditor().getEditorComponent() ).getText();
		}
		Object item = getSelectedItem();
		return item == null ? "" : item.toString();
	}

	public void setText( String text )
	{
		setSelectedItem( text );
		if( isEditable() )
		{
			getEditor().setItem( text );
		}
	}
}
