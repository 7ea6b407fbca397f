package seltevo.billing.module.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Tree selection model whose row selection is the table's selection model, so the two always
 * agree.
 */
public class TreeTableSelectionModel extends DefaultTreeSelectionModel
{
	private final JTree tree;

	/** True while the two selections are being brought in line; the tables set it around their own updates. */
	public boolean updatingListSelectionModel = false;

	public TreeTableSelectionModel(JTree tree)
	{
		this.tree = tree;
		listSelectionModel.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updateSelectedPathsFromSelectedRows();
			}
		});
	}

	public ListSelectionModel getListSelectionModel()
	{
		return listSelectionModel;
	}

	@Override
	public void resetRowSelection()
	{
		if(!updatingListSelectionModel)
		{
			updatingListSelectionModel = true;
			try
			{
				super.resetRowSelection();
			}
			finally
			{
				updatingListSelectionModel = false;
			}
		}
	}

	private void updateSelectedPathsFromSelectedRows()
	{
		if(updatingListSelectionModel)
		{
			return;
		}
		updatingListSelectionModel = true;
		try
		{
			List<TreePath> paths = new ArrayList<TreePath>();
			int min = listSelectionModel.getMinSelectionIndex();
			int max = listSelectionModel.getMaxSelectionIndex();
			for(int i = min; i >= 0 && i <= max; i++)
			{
				if(listSelectionModel.isSelectedIndex(i))
				{
					TreePath path = tree.getPathForRow(i);
					if(path != null)
					{
						paths.add(path);
					}
				}
			}
			setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
		}
		finally
		{
			updatingListSelectionModel = false;
		}
	}
}
