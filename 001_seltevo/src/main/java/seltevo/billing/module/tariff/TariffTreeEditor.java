package seltevo.billing.module.tariff;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

/**
 * In-place editor of the tariff tree: shows the node's own editor panel. Editing starts only from
 * code (the node's "edit" action or a double click handled by the tree), never from a raw mouse
 * event, and the node itself stays the row's value when editing stops.
 */
public class TariffTreeEditor extends AbstractCellEditor
	implements TreeCellEditor
{
	private Object value;

	public Component getTreeCellEditorComponent( JTree tree, Object node, boolean isSelected, boolean expanded,
		boolean leaf, int row )
	{
		value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)node).getUserObject() : node;
		if ( value instanceof TariffTreeNode )
		{
			Component editor = ((TariffTreeNode)value).getEditor();
			if ( editor != null )
			{
				return editor;
			}
		}
		return new JLabel( String.valueOf( value ) );
	}

	public Object getCellEditorValue()
	{
		return value;
	}

	@Override
	public boolean isCellEditable( EventObject e )
	{
		return e == null;
	}
}
