/*
 * Tariff tree node that edits a service price: a cost for an amount of a unit, plus an optional
 * cost type taken from a directory. init fills the unit list from the type element's mode
 * attribute and, when its costTypes attribute is "1", builds the cost-type combo. The other
 * methods check that combo for null before using it. setData parses stored data, loadData copies
 * cost, col, type and costType into the controls, and serializeData writes them back and refreshes
 * the tree label.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * класс для хранения данных о стоимости услуги
 */
public class ServiceCostTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("coin");

	private JLabel _view = new JLabel();

	private BGComboBox _type = new BGComboBox();

	/**
	 * Created on first request. Whether it gets the cost-type row depends on costTypeCB at that
	 * moment, so init must run before the first call.
	 */
	private JPanel _edit;
	private FloatTextField _cost = new FloatTextField();
	private IntTextField _col = new IntTextField();
	private Directory costTypeDir;

	/**
	 * Null unless the type element enables cost types. When present, its first item is a "---"
	 * entry with code 0.
	 */
	private BGComboBox costTypeCB;

	public ServiceCostTariffTreeNode()
	{
		_view.setIcon(icon);
	}

	protected JPanel getEditorPanel()
	{
		if(_edit == null)
		{
			_edit = new JPanel(new GridBagLayout());

			_col.setColumns(4);

			_cost.setColumns(10);
			_edit.add(_cost, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			_edit.add(new JLabel(" за "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
			_edit.add(_col, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
			_edit.add(new JLabel(" "), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
			_edit.add(_type, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

			if(costTypeCB != null)
			{
				// The cost-type combo gets its own second row, which spans all five columns and
				// stretches across.
				_edit.add(costTypeCB, new GridBagConstraints(0, 1, 5, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			}
		}

		return _edit;
	}

	public Component getView()
	{
		return _view;
	}

	protected void loadData()
	{
		Map<?, ?> data = getDataInHash();

		String cost = (String)data.get("cost");
		if(cost != null)
			_cost.setText(cost);

		String col = (String)data.get("col");
		if(col != null)
			_col.setText(col);

		ClientUtils.setComboBoxSelection(_type, (String)data.get("type"));

		if(costTypeCB != null)
		{
			// A missing costType defaults to 0, the code of the "---" entry inserted by init.
			setDirectoryItemSelection(costTypeCB, Utils.parseInt((String)data.get("costType"), 0));
		}
	}

	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>(3);
		data.put("cost", _cost.getText());
		data.put("col", _col.getText());
		ComboBoxItem item = (ComboBoxItem)_type.getSelectedItem();
		data.put("type", (String)item.getObject());

		if(costTypeCB != null)
		{
			DirectoryItem dirItem = (DirectoryItem)costTypeCB.getSelectedItem();
			if(dirItem != null)
			{
				// Stores the directory code, so the "---" entry is saved as "0".
				data.put("costType", String.valueOf(dirItem.getCode()));
			}
		}

		setDataInHash(data);
		updateView();
	}

	/**
	 * For example, cost 1.5, amount 1 and MB give "1.5 за 1 MB". A cost type with a positive code
	 * adds its title in brackets, while "---" adds nothing.
	 */
	private void updateView()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(_cost.getText());
		sb.append(" за ");
		sb.append(_col.getText());
		sb.append(" ");

		ComboBoxItem item = (ComboBoxItem)_type.getSelectedItem();
		sb.append(item.toString());

		if(costTypeCB != null)
		{
			DirectoryItem dirItem = (DirectoryItem)costTypeCB.getSelectedItem();

			if(dirItem.getCode() > 0)
			{
				sb.append(" (").append(dirItem.getTitle()).append(')');
			}
		}

		_view.setText(sb.toString());
	}

	public void setData(String data)
	{
		super.setData(data);
		loadData();
		updateView();
	}

	public void init(final int id, final int mtree, final String type, final TariffTree tree, final ModuleTariffConfig config, final TariffTreeNode parent, final Map<Integer, List<Element>> childsArray)
	{
		super.init(id, mtree, type, tree, config, parent, childsArray);

		// Both values come from the tariff type's element. Without one, mode is null and cost
		// types stay off.
		final String mode;
		final boolean costTypes;

		{
			final Element ref = config.getTypeElement(getType());
			if(ref != null)
			{
				mode = ref.getAttribute("mode");
				costTypes = "1".equals(ref.getAttribute("costTypes"));
			}
			else
			{
				mode = null;
				costTypes = false;
			}
		}

		// Mode "2" drops the byte units and mode "1" drops the time units. Null or any other mode
		// keeps all seven.
		if(!"2".equals(mode))
		{
			_type.addItem(new ComboBoxItem("0", "байт"));
			_type.addItem(new ComboBoxItem("1", "KB"));
			_type.addItem(new ComboBoxItem("2", "MB"));
			_type.addItem(new ComboBoxItem("3", "GB"));
		}

		if(!"1".equals(mode))
		{
			_type.addItem(new ComboBoxItem("4", "секунд"));
			_type.addItem(new ComboBoxItem("5", "минут"));
			_type.addItem(new ComboBoxItem("6", "часов"));
		}

		if(costTypes)
		{
			costTypeCB = new BGComboBox();
			costTypeDir = getDirManager().getDirectory("tariff_detail_cost_type");
			buildDirectoryCombo(costTypeDir, costTypeCB);
			// The "---" entry with code 0 goes first and is selected, so a node with no stored
			// cost type shows none in its label.
			costTypeCB.insertItemAt(new DirectoryItem(0, "---"), 0);
			costTypeCB.setSelectedIndex(0);
		}
	}
}
