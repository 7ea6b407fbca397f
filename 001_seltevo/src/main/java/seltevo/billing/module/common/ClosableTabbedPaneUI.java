package seltevo.billing.module.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tab look with a close cross at the right of every tab: a left click on the cross closes that tab.
 */
public class ClosableTabbedPaneUI
	extends BasicTabbedPaneUI
{
	private static final int CROSS_SIZE = 8;
	private static final int CROSS_GAP = 6;

	private MouseListener closeListener;

	@Override
	protected void installListeners()
	{
		super.installListeners();
		closeListener = new MouseAdapter()
		{
			@Override
			public void mouseReleased( MouseEvent e )
			{
				if( !SwingUtilities.isLeftMouseButton( e ) || !tabPane.isEnabled() )
				{
					return;
				}
				int index = tabForCoordinate( tabPane, e.getX(), e.getY() );
				if( index >= 0 && getCrossRect( index ).contains( e.getPoint() ) )
				{
					closeTab( index );
				}
			}
		};
		tabPane.addMouseListener( closeListener );
	}

	@Override
	protected void uninstallListeners()
	{
		tabPane.removeMouseListener( closeListener );
		closeListener = null;
		super.uninstallListeners();
	}

	private void closeTab( int index )
	{
		Component comp = tabPane.getComponentAt( index );
		if( tabPane instanceof BGTabbedPane && comp instanceof BGTabPanel )
		{
			((BGTabbedPane)tabPane).removeTab( (BGTabPanel)comp );
		}
		else
		{
			tabPane.removeTabAt( index );
		}
	}

	private Rectangle getCrossRect( int index )
	{
		Rectangle tab = getTabBounds( tabPane, index );
		return new Rectangle( tab.x + tab.width - CROSS_GAP - CROSS_SIZE, tab.y + (tab.height - CROSS_SIZE) / 2,
							  CROSS_SIZE, CROSS_SIZE );
	}

	@Override
	protected int calculateTabWidth( int tabPlacement, int tabIndex, FontMetrics metrics )
	{
		return super.calculateTabWidth( tabPlacement, tabIndex, metrics ) + CROSS_SIZE + CROSS_GAP;
	}

	/**
	 * Keeps the title in the part of the tab left of the cross.
	 */
	@Override
	protected void layoutLabel( int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon,
								Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected )
	{
		super.layoutLabel( tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected );
		int shift = (CROSS_SIZE + CROSS_GAP) / 2;
		iconRect.x -= shift;
		textRect.x -= shift;
	}

	@Override
	protected void paintTab( Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect,
							 Rectangle textRect )
	{
		super.paintTab( g, tabPlacement, rects, tabIndex, iconRect, textRect );

		Rectangle cross = getCrossRect( tabIndex );
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setStroke( new BasicStroke( 1.5f ) );
		Color color = UIManager.getColor( "TabbedPane.foreground" );
		g2.setColor( color != null ? color : Color.DARK_GRAY );
		g2.drawLine( cross.x, cross.y, cross.x + cross.width, cross.y + cross.height );
		g2.drawLine( cross.x, cross.y + cross.height, cross.x + cross.width, cross.y );
		g2.dispose();
	}
}
