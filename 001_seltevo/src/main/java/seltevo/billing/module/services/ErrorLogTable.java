/*
 * Shows error log entries from an XML node in a read-only, single-selection table with three
 * columns: id, date with hour, and error title. setData fills it with one row per child node of
 * the given node.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.table.BGTable;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

public class ErrorLogTable extends BGTable
{
	public ErrorLogTable()
	{
		tableModel =
			new DefaultTableModel()
			{
				public Class getColumnClass(int c)
				{
					return super.getColumnClass(c);
				}

				public boolean isCellEditable(int rowIndex, int columnIndex)
				{
					return false;
				}
			};

		setModel(tableModel);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tableModel.setColumnCount(3);
		setColumnProperties(0, "ID", 0, 0, 100);
		setColumnProperties(1, "Дата", 150, 150, 150);
		setColumnProperties(2, "Ошибка", 100, -1, -1);
	}

	public void setData(Node errorMessages)
	{
		// Rows are cleared before the null check, so a null or childless node leaves the table
		// empty.
		removeRows();
		if(errorMessages == null || !errorMessages.hasChildNodes())return;

		NodeList list = errorMessages.getChildNodes();
		for(int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			Vector<String> rowData = new Vector<String>();
			rowData.addElement(XMLUtils.getAttributeValue(node, "id", "-"));

			StringBuffer temp = new StringBuffer();

			// The date column joins "dt" and "hh": dt "D" and hh "7" give "D 7:00". Missing
			// attributes fall back to "0000-00-00" and "XX", and a missing id or title falls back
			// to "-" or an empty string.
			String d = XMLUtils.getAttributeValue(node, "dt", "0000-00-00");

			temp.append(d);
			temp.append(' ');
			temp.append(XMLUtils.getAttributeValue(node, "hh", "XX"));
			temp.append(":00");

			rowData.addElement(temp.toString());
			rowData.addElement(XMLUtils.getAttributeValue(node, "title", ""));
			tableModel.addRow(rowData);
		}
	}
}
