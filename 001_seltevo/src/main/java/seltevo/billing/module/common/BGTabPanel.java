package seltevo.billing.module.common;

import java.awt.Container;

import javax.swing.JTabbedPane;

/**
 * Panel shown as a tab of the main window. The tab id tells tabs apart: a tab whose id is already
 * open is not opened twice (e.g. "contract_15" for the card of contract 15).
 */
public class BGTabPanel
	extends BGPanel
{
	protected String tabID;
	protected String tabTitle;

	public BGTabPanel( String tabID, String tabTitle )
	{
		this.tabID = tabID;
		this.tabTitle = tabTitle;
	}

	public String getTabId()
	{
		return tabID;
	}

	public void setTabId( String tabID )
	{
		this.tabID = tabID;
	}

	public String getTabTitle()
	{
		return tabTitle;
	}

	/**
	 * Also renames the tab when the panel is already in a tabbed pane.
	 */
	public void setTabTitle( String tabTitle )
	{
		this.tabTitle = tabTitle;
		Container parent = getParent();
		if( parent instanceof JTabbedPane )
		{
			JTabbedPane pane = (JTabbedPane)parent;
			int index = pane.indexOfComponent( this );
			if( index >= 0 )
			{
				pane.setTitleAt( index, tabTitle );
			}
		}
	}
}
