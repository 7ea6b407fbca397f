package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import ru.seltevo.common.client.table.AbstractBGTableModel;

/**
 * Dialog with one check box per column of a table, in view order. OK hides the unchecked columns
 * (all widths 0, as the saved layouts mark them) and gives checked hidden columns back their
 * widths. The dialog opens as it is made.
 */
public class BGUTableColumnVisibility extends JDialog
{
	private final JTable table;
	private final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
	private final List<TableColumn> tableColumns = new ArrayList<TableColumn>();

	public BGUTableColumnVisibility(JTable table, Window owner)
	{
		super(owner, "Видимость столбцов", ModalityType.APPLICATION_MODAL);
		this.table = table;

		JPanel list = new JPanel(new GridLayout(0, 1));
		list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		for(int i = 0; i < table.getColumnModel().getColumnCount(); i++)
		{
			TableColumn column = table.getColumnModel().getColumn(i);
			// a column the model fixes at width 0 is not for the user to show
			if(getModelWidths(column.getModelIndex())[2] == 0)
			{
				continue;
			}
			Object header = column.getHeaderValue();
			JCheckBox box = new JCheckBox(header == null ? "" : header.toString(), column.getMaxWidth() > 0);
			boxes.add(box);
			tableColumns.add(column);
			list.add(box);
		}

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				apply();
				dispose();
			}
		});
		JButton cancel = new JButton("Отмена");
		cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void apply()
	{
		for(int i = 0; i < boxes.size(); i++)
		{
			TableColumn column = tableColumns.get(i);
			boolean visible = column.getMaxWidth() > 0;
			if(boxes.get(i).isSelected() && !visible)
			{
				int[] widths = getModelWidths(column.getModelIndex());
				column.setMaxWidth(widths[2] >= 0 ? widths[2] : Integer.MAX_VALUE);
				column.setMinWidth(widths[0] >= 0 ? widths[0] : 15);
				column.setPreferredWidth(widths[1] >= 0 ? widths[1] : 75);
			}
			else if(!boxes.get(i).isSelected() && visible)
			{
				column.setMinWidth(0);
				column.setMaxWidth(0);
				column.setPreferredWidth(0);
			}
		}
		if(table.getTableHeader() != null)
		{
			table.getTableHeader().resizeAndRepaint();
		}
	}

	/**
	 * {min, preferred, max} the model (or the BGTable's column description) gives the column, -1
	 * where it gives none.
	 */
	private int[] getModelWidths(int modelIndex)
	{
		TableModel model = table.getModel();
		if(model instanceof AbstractBGTableModel)
		{
			AbstractBGTableModel bgModel = (AbstractBGTableModel)model;
			return new int[] { bgModel.getColumnMinWidth(modelIndex), bgModel.getColumnPrefferedWidth(modelIndex), bgModel.getColumnMaxWidth(modelIndex) };
		}
		if(table instanceof BGTable)
		{
			return ((BGTable)table).getDescribedWidths(modelIndex);
		}
		return new int[] { -1, -1, -1 };
	}
}
