package seltevo.billing.module.common.table.tree;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Directory entry: a group (type 1) or an element (type 0). Column 0 shows the title, column 1 the
 * id. edit is 1 for an entry that may not be edited.
 */
public class InfoTreeNode extends TreeNode<InfoTreeNode>
{
	protected static final Icon groupIcon = ClientUtils.getIcon("folder");
	protected static final Icon itemIcon = ClientUtils.getIcon("page");

	public String title;
	public int type;
	public int edit;

	@Override
	public Object getValueAt(int column)
	{
		switch(column)
		{
			case 0:
				return title;
			case 1:
				return String.valueOf(id);
		}
		return null;
	}

	@Override
	public Icon getIcon()
	{
		return type == 1 ? groupIcon : itemIcon;
	}
}
