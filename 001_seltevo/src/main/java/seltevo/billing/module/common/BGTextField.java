package seltevo.billing.module.common;

import javax.swing.JTextField;

/**
 * Text field of the client panels.
 */
public class BGTextField
	extends JTextField
{
	private static final long serialVersionUID = 1L;

	public BGTextField()
	{
	}

	public BGTextField( int columns )
	{
		super( columns );
	}
}
