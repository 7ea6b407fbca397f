package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Split pane of the client panels: the layout follows the divider while it is dragged and the
 * divider has buttons to collapse either side.
 */
public class BGSplitPane
	extends JSplitPane
{
	private static final long serialVersionUID = 1L;

	public BGSplitPane()
	{
		init();
	}

	public BGSplitPane( int orientation )
	{
		super( orientation );
		init();
	}

	public BGSplitPane( int orientation, Component left, Component right )
	{
		super( orientation, left, right );
		init();
	}

	private void init()
	{
		setContinuousLayout( true );
		setOneTouchExpandable( true );
	}
}
