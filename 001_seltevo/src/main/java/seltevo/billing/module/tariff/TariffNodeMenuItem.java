package seltevo.billing.module.tariff;

import javax.swing.JDialog;

/**
 * Extra item of a node's right-click menu, declared by a menu element of the module's tariff
 * config. Before each use the item is bound to the node it was clicked on.
 */
public abstract class TariffNodeMenuItem
{
	protected TariffTreeNode _node;
	private String title;

	public void init( TariffTreeNode node )
	{
		_node = node;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public abstract JDialog getDialog();
}
