package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Text renderer with a fixed horizontal alignment; the shared instances serve any table.
 */
public class HorizontalAlignmentTableCellRenderer extends DefaultTableCellRenderer
{
	public static final HorizontalAlignmentTableCellRenderer LEFT = new HorizontalAlignmentTableCellRenderer(LEADING);
	public static final HorizontalAlignmentTableCellRenderer CENTER = new HorizontalAlignmentTableCellRenderer(DefaultTableCellRenderer.CENTER);

	public HorizontalAlignmentTableCellRenderer(int horizontalAlignment)
	{
		setHorizontalAlignment(horizontalAlignment);
	}
}
