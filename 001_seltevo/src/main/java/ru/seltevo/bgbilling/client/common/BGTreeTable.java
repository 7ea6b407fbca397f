package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.common.table.tree.TreeTableModel;

/**
 * Navigation tree table: a tree with a value column, drawn without header and grid lines.
 */
public class BGTreeTable extends JTreeTable
{
	public BGTreeTable(TreeTableModel model)
	{
		super(model);
		setTableHeader(null);
		setShowGrid(false);
	}
}
