package seltevo.billing.module.common;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane that holds BGTabPanel tabs (and, used as a plain pane, any components).
 */
public class BGTabbedPane
	extends JTabbedPane
{
	public BGTabbedPane()
	{
		super();
	}

	public BGTabbedPane( int tabPlacement )
	{
		super( tabPlacement );
	}

	/**
	 * Adds the tab and selects it. A tab that is already in the pane, or whose tab id is already
	 * open, is not added again: the open one is selected.
	 */
	public void addTab( BGTabPanel tab )
	{
		BGTabPanel open = indexOfComponent( tab ) >= 0 ? tab : getTab( tab.getTabId() );
		if( open == null )
		{
			addTab( tab.getTabTitle(), tab );
			open = tab;
		}
		setSelectedComponent( open );
	}

	/**
	 * All BGTabPanel tabs, in the order of the tabs.
	 */
	public BGTabPanel[] getTabs()
	{
		List<BGTabPanel> result = new ArrayList<BGTabPanel>();
		for( int i = 0; i < getTabCount(); i++ )
		{
			Component comp = getComponentAt( i );
			if( comp instanceof BGTabPanel )
			{
				result.add( (BGTabPanel)comp );
			}
		}
		return result.toArray( new BGTabPanel[result.size()] );
	}

	/**
	 * The open tab with this tab id, or null; a null id finds nothing.
	 */
	public BGTabPanel getTab( String tabId )
	{
		if( tabId == null )
		{
			return null;
		}
		for( BGTabPanel tab : getTabs() )
		{
			if( tabId.equals( tab.getTabId() ) )
			{
				return tab;
			}
		}
		return null;
	}

	/**
	 * The selected tab, or null when nothing is selected or it is not a BGTabPanel.
	 */
	public BGTabPanel getSelectedTab()
	{
		Component comp = getSelectedComponent();
		return comp instanceof BGTabPanel ? (BGTabPanel)comp : null;
	}

	public void removeTab( BGTabPanel tab )
	{
		remove( tab );
	}

	/**
	 * Closes the selected tab; does nothing when there is none.
	 */
	public void removeSelectedTab()
	{
		int index = getSelectedIndex();
		if( index >= 0 )
		{
			removeTabAt( index );
		}
	}
}
