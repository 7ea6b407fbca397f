/*
 * Indexes address records from the child elements of an XML node, first by city id and then by
 * record id, and keeps all attributes of each element as a name-to-value map. getForCity returns
 * one city's records in the order they were added, and getAddressById searches every city for one
 * record id. buildComboBox fills a combo box with one city's records, with optional "any" and
 * "none" entries placed before them.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

public class AddressList
{
	/**
	 * City id to (record id to attribute map); the outer HashMap gives no order across cities,
	 * while each inner LinkedHashMap keeps element order.
	 */
	private Map<Integer, Map<Integer, Map<String, String>>> values = new HashMap<Integer, Map<Integer, Map<String, String>>>();

	public AddressList(Node node)
	{
		Node item;
		NamedNodeMap amap;
		Node attr;

		values.clear();

		if (node == null || !node.hasChildNodes())
			return;

		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			item = list.item(i);
			// An element without an id or cityid attribute is filed under -1 for that key.
			int id = XMLUtils.getAttributeIntValue(item, "id", -1);
			int cityid = XMLUtils.getAttributeIntValue(item, "cityid", -1);

			Map<Integer, Map<String, String>> mapList = values.get(cityid);
			if (mapList == null)
			{
				mapList = new LinkedHashMap<Integer, Map<String, String>>();
				values.put(cityid, mapList);
			}

			Map<String, String> val = new HashMap<String, String>();
			amap = item.getAttributes();

			for (int j = 0; j < amap.getLength(); j++)
			{
				attr = amap.item(j);
				val.put(attr.getNodeName(), attr.getNodeValue());
			}

			// A repeated id within one city replaces the earlier attributes but keeps the first
			// position in the order.
			mapList.put(id, val);
		}
	}

	public Map<Integer, Map<String, String>> getForCity(int cityId)
	{
		// A new map on each call, and empty for an unknown city, so callers can add or remove
		// entries without touching the index; the attribute maps inside are still the shared ones.
		Map<Integer, Map<String, String>> res =
			new LinkedHashMap<Integer, Map<String, String>>();

		Map<Integer, Map<String, String>> val = values.get(cityId);
		if (val != null)
			res.putAll(val);

		return res;
	}

	/**
	 * Walks every city until it finds the id, so if two cities hold the same id, HashMap iteration
	 * order decides which record is returned; returns null when none match.
	 */
	public Map<String, String> getAddressById(int addressId)
	{
		Map<String, String> res = null;

		Integer cityid;
		for (Iterator iterator = values.keySet().iterator(); iterator.hasNext();)
		{
			cityid = (Integer) iterator.next();

			Integer id;
			for (Iterator iterator1 = ((Map) values.get(cityid)).keySet().iterator();
				iterator1.hasNext();)
			{
				id = (Integer) iterator1.next();

				if (addressId == id.intValue())
				{
					return (Map<String, String>) ((Map) values.get(cityid)).get(id);
				}

			}

		}
		return res;
	}


	public void buildComboBox(BGComboBox comboBox, int cityId, boolean anyItem, boolean notItem)
	{
		// Uses the default titles for the "any" and "none" entries.
		buildComboBox(comboBox, cityId, anyItem, "любой", notItem, "-----");
	}

	public void buildComboBox(BGComboBox comboBox, int cityId, boolean anyItem,
		String anyTitle, boolean notItem, String notTitle)
	{
		comboBox.removeAllItems();
		Map<Integer, Map<String, String>> map = getForCity(cityId);
		if (map == null)
			return;

		DefaultComboBoxModel model = new DefaultComboBoxModel();
		if (anyItem)
		{
			// "Any" has id -1 and "none" has id 0, so a record with id -1 or 0 would share its id
			// with one of these entries.
			ComboBoxItem comboBoxItem = new ComboBoxItem("-1", anyTitle);
			model.addElement(comboBoxItem);
		}
		if (notItem)
		{
			ComboBoxItem comboBoxItem = new ComboBoxItem("0", notTitle);
			model.addElement(comboBoxItem);
		}
		for (Integer id : map.keySet())
		{
			Map<String, String> val = map.get(id);
			String title = val.get("title");
			ComboBoxItem item = new ComboBoxItem(id.toString(), title);
			// Every attribute, including id, cityid and title, is copied onto the item.
			for (String key : val.keySet())
				item.put(key, val.get(key));
			model.addElement(item);
		}

		comboBox.setModel(model);
	}
}
