package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Read-only field that shows an amount of money, aligned right.
 */
public class BGSummaTextField
	extends JTextField
{
	private static final long serialVersionUID = 1L;

	public BGSummaTextField( int columns )
	{
		super( columns );
		setEditable( false );
		setHorizontalAlignment( SwingConstants.RIGHT );
	}
}
