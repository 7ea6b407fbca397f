package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Etched frame with a title at its top left, the usual frame of a group of fields.
 */
public class BGTitleBorder
	extends TitledBorder
{
	public BGTitleBorder()
	{
		this( "" );
	}

	public BGTitleBorder( String title )
	{
		super( BorderFactory.createEtchedBorder(), title );
	}

	public void setTitleName( String title )
	{
		setTitle( title );
	}
}
