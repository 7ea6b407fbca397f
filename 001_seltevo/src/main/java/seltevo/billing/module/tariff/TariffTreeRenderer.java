package seltevo.billing.module.tariff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each tree row with the component its tariff node supplies (getView, followed by getUtils).
 * The top label row is drawn as the label itself. Selected rows get the selection colour, rows
 * found by the search a red frame.
 */
public class TariffTreeRenderer extends DefaultTreeCellRenderer
{
	private static final Color FIND_COLOR = Color.RED;

	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded,
		boolean leaf, int row, boolean hasFocus )
	{
		Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : value;
		if ( userObject instanceof TariffTreeNode )
		{
			TariffTreeNode node = (TariffTreeNode)userObject;
			Component view = node.getView();
			if ( view == null )
			{
				// a node without its own view is shown by its type title
				return super.getTreeCellRendererComponent( tree, node.getModuleTreeConfig().getTypeTitle( node.getType() ),
					selected, expanded, leaf, row, hasFocus );
			}
			JPanel panel = new JPanel( new BorderLayout( 2, 0 ) );
			panel.setOpaque( false );
			paintView( view, selected );
			panel.add( view, BorderLayout.CENTER );
			Component utils = node.getUtils();
			if ( utils != null && utils instanceof JComponent && ((JComponent)utils).getComponentCount() > 0 )
			{
				panel.add( utils, BorderLayout.EAST );
			}
			if ( node.wasFind() )
			{
				panel.setBorder( BorderFactory.createLineBorder( FIND_COLOR ) );
			}
			return panel;
		}
		else if ( userObject instanceof Component )
		{
			Component view = (Component)userObject;
			paintView( view, selected );
			return view;
		}
		return super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
	}

	private void paintView( Component view, boolean selected )
	{
		if ( view instanceof JComponent )
		{
			((JComponent)view).setOpaque( selected );
		}
		view.setBackground( selected ? UIManager.getColor( "Tree.selectionBackground" ) : null );
		view.setForeground( selected ? UIManager.getColor( "Tree.selectionForeground" ) : UIManager.getColor( "Tree.textForeground" ) );
	}
}
