package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Frame whose title is a component, e.g. a check box that switches the framed group on and off or a
 * button that closes it. The component is drawn over the top line of the inner border; a click on
 * it in the framed container is passed on to it (a button is clicked).
 */
public class BGComponentBorder
	implements Border
{
	private final JComponent comp;
	private final JComponent container;
	private final Border border;
	private final int alignment;
	private final int offset;
	private final CellRendererPane rendererPane = new CellRendererPane();

	/**
	 * The component at the left, 5 pixels from the edge.
	 */
	public BGComponentBorder( JComponent comp, JComponent container, Border border )
	{
		this( comp, container, border, SwingConstants.LEFT, 5 );
	}

	/**
	 * @param alignment SwingConstants.LEFT, RIGHT or CENTER: where the component sits on the top line
	 * @param offset distance of the component from the left or right edge, in pixels
	 */
	public BGComponentBorder( JComponent comp, JComponent container, Border border, int alignment, int offset )
	{
		this.comp = comp;
		this.container = container;
		this.border = border;
		this.alignment = alignment;
		this.offset = offset;

		container.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				if( SwingUtilities.isLeftMouseButton( e ) && getComponentRect().contains( e.getPoint() )
					&& BGComponentBorder.this.comp instanceof AbstractButton && BGComponentBorder.this.comp.isEnabled() )
				{
					((AbstractButton)BGComponentBorder.this.comp).doClick();
					BGComponentBorder.this.container.repaint();
				}
			}
		} );
	}

	private Rectangle getComponentRect()
	{
		Dimension size = comp.getPreferredSize();
		int width = container.getWidth();
		int x;
		if( alignment == SwingConstants.RIGHT )
		{
			x = width - offset - size.width;
		}
		else if( alignment == SwingConstants.CENTER )
		{
			x = (width - size.width) / 2;
		}
		else
		{
			x = offset;
		}
		return new Rectangle( x, 0, size.width, size.height );
	}

	public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
	{
		Rectangle rect = getComponentRect();
		int lineY = rect.height / 2;
		border.paintBorder( c, g, x, y + lineY, width, height - lineY );

		g.setColor( c.getBackground() );
		g.fillRect( rect.x, rect.y, rect.width, rect.height );
		SwingUtilities.paintComponent( g, comp, rendererPane, rect );
	}

	public Insets getBorderInsets( Component c )
	{
		Insets inner = border.getBorderInsets( c );
		int compHeight = comp.getPreferredSize().height;
		return new Insets( Math.max( compHeight, compHeight / 2 + inner.top ), inner.left, inner.bottom, inner.right );
	}

	public boolean isBorderOpaque()
	{
		return false;
	}
}
