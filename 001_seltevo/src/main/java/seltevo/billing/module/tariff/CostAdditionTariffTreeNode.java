/*
 * A node that raises or lowers a cost by an amount, either per minute or per session. Its data is
 * a key-value set with the keys value, operation and subject; the sign combo, the float field and
 * the subject combo map onto these keys, and loadFromXML reads the same three keys from
 * attributes. getView builds an HTML label from the set and fills in defaults for keys that are
 * missing.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class CostAdditionTariffTreeNode extends DefaultTariffTreeNode 
{
	private static final Icon icon = ClientUtils.getIcon("coins_wrench");

	private JLabel view = new JLabel();
	private BGComboBox comboSign;
	private BGComboBox comboWhat;
	private FloatTextField cost = new FloatTextField();
	
	public CostAdditionTariffTreeNode()
	{
		view.setIcon(icon);
	}

	/**
	 * The combos are rebuilt on each call, and loadData and serializeData use the latest ones, so
	 * the editor panel must exist before either runs.
	 */
	protected JPanel getEditorPanel()
	{
		comboSign = new BGComboBox();
		comboWhat = new BGComboBox();
		
		comboSign.addItem(new ComboBoxItem("+", "+"));
		comboSign.addItem(new ComboBoxItem("-", "-"));
		// A new editor starts with "+" until loadData picks the stored sign.
		comboSign.setSelectedIndex(0);
		
		comboWhat.addItem(new ComboBoxItem("1", "за минуту"));
		comboWhat.addItem(new ComboBoxItem("2", "за сессию"));
		
		JPanel propsPanel = new JPanel();
		propsPanel.add(comboSign);
		propsPanel.add(cost);
		propsPanel.add(comboWhat);
		
		return propsPanel;
	}
	
	public Component getView()
	{
		Map<String,String> data = getDataInHash();
		final StringBuilder labelText = new StringBuilder().append("<html>");
		labelText.append("Изменение стоимости: ");
		String val = data.get("operation");
		// A missing operation shows as "+" and a missing value as "0.00"; for example
		// {operation=-, value=1.5, subject=2} shows "Изменение стоимости: -1.5 за сессию".
		labelText.append(val != null ? val : "+");
		val = data.get("value");
		labelText.append(val != null ? val : "0.00");
		// Any subject other than "1", including a missing one, is shown as per session.
		final String subject = "1".equals(data.get("subject")) ? "за минуту" : "за сессию";
		labelText.append(" ").append(subject);
		labelText.append("</html>");
		view.setText(labelText.toString());
		
		return view;
	}
	
	protected void loadData() 
	{
		Map<String, String> map = getDataInHash();
		cost.setText(map.get("value"));
		comboSign.setSelectedId(map.get("operation"));
		comboWhat.setSelectedId(map.get("subject"));
	}
	
	protected void serializeData() 
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("value", cost.getText());
		map.put("operation", comboSign.getSelectedId());
		map.put("subject", comboWhat.getSelectedId());
		
		setDataInHash(map);
	}

	public void serializeToXML(Element el) 
	{
		serializeHashToXML(el);
		serializeChildsToXML(el);
	}
	
	public void loadFromXML(Element el) 
	{
		Map<String, String> map = new HashMap<String, String>();
		// The DOM returns an empty string for a missing attribute, so the map always holds all
		// three keys, possibly empty.
		map.put("value", el.getAttribute("value"));
		map.put("operation", el.getAttribute("operation"));
		map.put("subject", el.getAttribute("subject"));
		setDataInHash(map);
		saveData();
		loadChildsFromXML(el);
	}
}
