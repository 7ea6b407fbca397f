/*
 * A tariff tree node that holds a price and a charging mode code, "0" to "3". The node shows them
 * as a label with a coin icon and edits them in a panel with a float field and a combo box. The
 * values live in the node's string map. extractData reads the map into cost and type, loadData
 * copies them into the editors, and serializeData writes the editors back into the map.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class QuarterModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * One icon shared by every node of this class.
	 */
	private static Icon icon = ClientUtils.getIcon("coin");

	private JLabel view;
	private String cost;
	private String type;

	private FloatTextField costTf;
	private BGComboBox typeCombo;

	/**
	 * Both editors are created together, so the costTf check also covers typeCombo.
	 */
	private void initEdit()
	{
		if( costTf== null )
		{
			costTf = new FloatTextField();

			typeCombo = new BGComboBox();
			typeCombo.addItem(new ComboBoxItem("0","безусловно"));
			typeCombo.addItem(new ComboBoxItem("1","пропорц. периоду"));
			typeCombo.addItem(new ComboBoxItem("2","пропорц. объему"));
			typeCombo.addItem(new ComboBoxItem("3","как выгоднее"));
		}
	}

	protected JPanel getEditorPanel()
	{
		initEdit();

		JPanel edit = new JPanel();

		edit.add(new JLabel("Цена "));
		edit.add(costTf);
		edit.add(new JLabel(" начислять "));
		edit.add(typeCombo);

		return edit;
	}

	public Component getView()
	{
		if(view == null)
		{
			view = new JLabel(icon, JLabel.LEFT);
		}

		// Values are re-read from the map on each call, while the label is created once and
		// reused.
		extractData();
		StringBuffer title = new StringBuffer();
		// Cost "10" with type "1" gives "10 пропорц. периоду"; any other type code leaves only the
		// price and a trailing space.
		title.append(cost).append(' ');
		if(type.equals("0"))			title.append("безусловно");
		else if(type.equals("1"))	title.append("пропорц. периоду");
		else if(type.equals("2"))	title.append("пропорц. объему");
		else if(type.equals("3")) title.append("как выгоднее");

		view.setText(title.toString());
		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();

		cost = data.get("cost");
		// type goes through Utils.maskNull because getView calls type.equals on it.
		type = Utils.maskNull(data.get("type"));
	}

	/**
	 * Uses costTf and typeCombo, so getEditorPanel, which calls initEdit, must have run first.
	 */
	protected void loadData()
	{
		extractData();

		costTf.setText(cost);
		ClientUtils.setComboBoxSelection(typeCombo, type);
	}

	/**
	 * Like loadData, this needs the editors already created by getEditorPanel.
	 */
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();

		data.put("cost", costTf.getText());
		data.put("type", ClientUtils.getIDFromComboBox(typeCombo));

		setDataInHash(data);
	}

}
