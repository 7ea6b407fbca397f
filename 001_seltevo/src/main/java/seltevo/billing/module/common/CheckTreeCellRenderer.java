package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a ModTreeNode as a check box (its sel mark, greyed when the node is disabled) followed by
 * its icon and text. Other nodes are drawn without a check box.
 */
public class CheckTreeCellRenderer
	extends JPanel
	implements TreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	private JCheckBox check = new JCheckBox();
	private DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

	public CheckTreeCellRenderer()
	{
		super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		setOpaque( false );
		check.setOpaque( false );
		add( check );
		add( label );
	}

	@Override
	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded,
												   boolean leaf, int row, boolean hasFocus )
	{
		label.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
		if( value instanceof ModTreeNode )
		{
			ModTreeNode node = (ModTreeNode)value;
			check.setVisible( true );
			check.setSelected( node.isSel() );
			check.setEnabled( tree.isEnabled() && node.isEn() );
			label.setEnabled( tree.isEnabled() && node.isEn() );
			if( node.getIcon() != null )
			{
				label.setIcon( node.getIcon() );
				label.setDisabledIcon( node.getIcon() );
			}
		}
		else
		{
			check.setVisible( false );
			label.setEnabled( tree.isEnabled() );
		}
		setBackground( UIManager.getColor( "Tree.textBackground" ) );
		return this;
	}
}
