/*
 * An abstract node for a price; subclasses supply only the label text. The data is a key-value set
 * with cost, a default flag and cost_source, and data that has no keys is read whole as the price.
 * extractData parses the data into fields that getView and loadData both use, and XML stores the
 * set through the hash helpers.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Стоимость минуты. 
 */
public abstract class CostTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("coin");

	private JLabel view = new JLabel(icon, JLabel.LEFT);
	private BGComboBox costSourceCombo;
	private FloatTextField cost;
	private JCheckBox defaultPrice;
	/**
	 * These four fields are a cache that extractData fills from the data before each view or load.
	 */
	private String costValue;
	private boolean isDefault;
	private String costSource;
	private String costType;
	
	public CostTariffTreeNode()
	{
	}

	protected void loadData()
	{
		extractData();
		cost.setText(costValue);
		defaultPrice.setSelected(isDefault);
		ClientUtils.setComboBoxSelection(costSourceCombo, costSource);
	}
	
	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		costValue = data.get("cost");
		if(costValue == null) 
		{
			costValue = "";
		}
		// Only the presence of the key counts, whatever its value, and serializeData writes "true"
		// only when the box is checked.
		isDefault = data.get("default") != null;
		costType = data.get("cost_type");
		// Blank values fall back to "min" for the cost type and "node" for the source.
		if(Utils.isBlankString(costType)) 
		{
			costType = "min";
		}
		costSource = data.get("cost_source");
		if(Utils.isBlankString(costSource)) 
		{
			costSource = "node";
		}
		
		// данные не в виде набора параметров - значение узла целиком считается ценой
		if(data.size() == 0) 
		{
			costValue = getData();
			isDefault = false;
			costType = "min";
			costSource = "node";
		}
	}
	
	protected void serializeData()
	{
		// cost_type is never written, so after a round trip it reads back as the default "min".
		Map<String, String> data = new HashMap<String, String>(2);
		data.put("cost", cost.getText());
		if (defaultPrice.isSelected())
			data.put("default", "true");
		data.put("cost_source", ClientUtils.getIDFromComboBox(costSourceCombo));
		setDataInHash(data);
	}
	
	public void loadFromXML(Element element)
    {
        // Only the key set is read; child nodes are neither loaded here nor written by
        // serializeToXML.
        loadHashFromXML(element);
	}
	
	public void serializeToXML(Element element)
	{
        serializeHashToXML(element);
	}
    
	protected JPanel getEditorPanel()
	{
    	final JPanel propsPanel = new JPanel();
		// The controls are built on the first call only, and loadData and serializeData need them,
		// so this must run before either.
		if(costSourceCombo == null) 
		{
			costSourceCombo = new BGComboBox();
			costSourceCombo.addItem(new ComboBoxItem<String>("node", "="));
			costSourceCombo.addItem(new ComboBoxItem<String>("costMap", "взять из карты цен"));

			cost = new FloatTextField();
			cost.setColumns(10);

			defaultPrice = new JCheckBox("по умолчанию");
	        propsPanel.add(new JLabel(getLabelText()));
			propsPanel.add(costSourceCombo);
			propsPanel.add(cost);
			propsPanel.add(defaultPrice);
		}

	    return propsPanel;
	}
	
	public Component getView()
	{
		extractData();
		StringBuilder labelText = new StringBuilder(100);
		labelText.append(getLabelText());
		// The costMap source shows fixed text in place of the price; otherwise, for example, cost
		// "1.20" with the default flag gives "Минута звонка: 1.20 (*)".
		if(costSource.equals("costMap")) 
		{
			labelText.append("взять из карты цен");
		}
		else 
		{
			labelText.append(costValue);
		}
		if (isDefault) 
		{
			labelText.append(" (*)");
		}
		view.setText(labelText.toString());

		return view;
	}
	
	protected abstract String getLabelText();
}
