package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * BGSplitPane without borders, neither around the pane nor on the divider.
 */
public class BGSplitPaneNoBorder
	extends BGSplitPane
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param dividerLocation divider position in pixels
	 */
	public BGSplitPaneNoBorder( int orientation, Component left, Component right, int dividerLocation )
	{
		super( orientation, left, right );
		setDividerLocation( dividerLocation );
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// Again after every change of the look and feel, which installs its own borders.
		setBorder( BorderFactory.createEmptyBorder() );
		if( getUI() instanceof BasicSplitPaneUI )
		{
			( (BasicSplitPaneUI)getUI() ).getDivider().setBorder( null );
		}
	}
}
