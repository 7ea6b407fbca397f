package ru.seltevo.common.client;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Selects combo items by a typed pattern: each key adds to the pattern and the first item whose
 * text contains it (case ignored) is selected. Backspace shortens the pattern, Escape clears it;
 * findNext moves to the next or previous matching item.
 */
public class BGUComboBoxKeySelectionManager
	implements JComboBox.KeySelectionManager
{
	private static final char BACKSPACE = 8;
	private static final char ESCAPE = 27;

	/** null while nothing is typed. */
	private String pattern = null;

	public String getPattern()
	{
		return pattern;
	}

	/**
	 * Returns the index to select, or -1. A key that would leave no item matching is not added to
	 * the pattern.
	 */
	@Override
	public int selectionForKey( char key, ComboBoxModel model )
	{
		if( key == ESCAPE )
		{
			pattern = null;
			return -1;
		}

		String newPattern;
		if( key == BACKSPACE )
		{
			if( pattern == null )
			{
				return -1;
			}
			newPattern = pattern.length() > 1 ? pattern.substring( 0, pattern.length() - 1 ) : null;
			pattern = newPattern;
			return newPattern == null ? -1 : find( model, newPattern, 0, true );
		}

		if( Character.isISOControl( key ) )
		{
			return -1;
		}

		newPattern = pattern == null ? String.valueOf( key ) : pattern + key;
		int index = find( model, newPattern, 0, true );
		if( index >= 0 )
		{
			pattern = newPattern;
		}
		return index;
	}

	/**
	 * The next item after the selected one (the previous one if not forward) that matches the
	 * pattern; -1 if none.
	 */
	public int findNext( ComboBoxModel model, boolean forward )
	{
		if( pattern == null )
		{
			return -1;
		}
		int selected = indexOf( model, model.getSelectedItem() );
		int start = forward ? selected + 1 : selected - 1;
		if( !forward && selected < 0 )
		{
			start = model.getSize() - 1;
		}
		return find( model, pattern, start, forward );
	}

	private static int find( ComboBoxModel model, String text, int start, boolean forward )
	{
		String lower = text.toLowerCase();
		int step = forward ? 1 : -1;
		for( int i = start; i >= 0 && i < model.getSize(); i += step )
		{
			Object item = model.getElementAt( i );
			if( item != null && item != BGUComboBox.SEPARATOR )
			{
				String s = item.toString();
				if( !"---".equals( s ) && s.toLowerCase().contains( lower ) )
				{
					return i;
				}
			}
		}
		return -1;
	}

	private static int indexOf( ComboBoxModel model, Object item )
	{
		for( int i = 0; i < model.getSize(); i++ )
		{
			if( model.getElementAt( i ) == item )
			{
				return i;
			}
		}
		return -1;
	}
}
