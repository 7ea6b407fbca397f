/*
 * Edits the objects attached to a contract pattern as rows of a three-column table holding type
 * id, amount and title. setData must run first, because it fills both the type combo box and
 * objectDictionary, which setPatternData and the OK action use to look up titles. setPatternData
 * loads rows from the pattern's objects element. The New, Edit and Delete buttons change rows in
 * place through a hidden editor panel, and setRequestData joins the rows into a comma-separated
 * list of type:amount pairs. Confirming the editor replaces the first existing row with the same
 * type, so the editor never adds a second row for a type it finds.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Вкладка объектов шаблона договора.
 */
public class PatternObjectsTabPanel extends PatternBaseTabPanel
{
	/**
	 * Key passed to setHeader together with moduleDoc to set up the object table's columns.
	 */
	private static final String TABLE_PATTERN_OBJECTS = "pattern_objects";

	/**
	 * Name of the node read from the dictionary document and from the pattern element, and also
	 * the request attribute that setRequestData writes.
	 */
	private static final String OBJECTS_NODE = "objects";

	private BGTable objectTable;
	private JPanel editorPanel;
	private BGComboBox objectsCB;
	private IntTextField amountTF;

	/**
	 * Maps type id to title and is rebuilt by each setData call; it stays null until setData has
	 * run, and a type missing from it yields a null title cell.
	 */
	private Map<Integer, String> objectDictionary;

	public PatternObjectsTabPanel(Document moduleDoc)
	{
		 objectTable = new BGTable();
		 editorPanel = new JPanel(new GridBagLayout());
		 objectsCB = new BGComboBox();
		 amountTF = new IntTextField();

		 objectTable.setHeader(rb_name, moduleDoc, TABLE_PATTERN_OBJECTS);

		// The amount column has weightx 0, so a fixed 60x24 size keeps the field from collapsing
		// to its minimum width.
		Dimension size = new Dimension(60, 24);
		amountTF.setPreferredSize(size);
		amountTF.setMinimumSize(size);

		// OK and Cancel share one handler, which tells them apart by action command.
		final BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
		okCancelPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okCancelAction(e);
			}
		});

		JPanel topPanel = new JPanel(new GridBagLayout());

		Dimension buttonSize = new Dimension(24, 24);

		// The three toolbar buttons share one listener; the command set on each button selects the
		// branch in newEditDeleteButtonsPressed.
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				newEditDeleteButtonsPressed(e);
			}
		};

		JButton newButton = new JButton(ClientUtils.getIcon("item_add"));
		newButton.setPreferredSize(buttonSize);
		newButton.setBorderPainted(false);
		newButton.setActionCommand("new");
		newButton.addActionListener(al);

		JButton editButton = new JButton(ClientUtils.getIcon("item_edit"));
		editButton.setPreferredSize(buttonSize);
		editButton.setBorderPainted(false);
		editButton.setActionCommand("edit");
		editButton.addActionListener(al);

		JButton deleteButton = new JButton(ClientUtils.getIcon("item_delete"));
		deleteButton.setPreferredSize(buttonSize);
		deleteButton.setBorderPainted(false);
		deleteButton.setActionCommand("delete");
		deleteButton.addActionListener(al);

		topPanel.add(newButton, new GridBagConstraints(0, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		topPanel.add(editButton, new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		topPanel.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		// Only this glue has weightx 1, so it takes the spare width and keeps the three buttons
		// packed at the left.
		topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		editorPanel.setBorder(new BGTitleBorder(" Редактор "));
		editorPanel.add(new JLabel("Тип объекта"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		editorPanel.add(objectsCB, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		editorPanel.add(new JLabel("Количество"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		editorPanel.add(amountTF, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		editorPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		setLayout(new GridBagLayout());
		add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Only the table row has weighty 1, so it absorbs vertical resizing while the toolbar and
		// editor keep their preferred heights.
		add(new JScrollPane(objectTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The editor stays hidden until New or Edit opens it.
		editorPanel.setVisible(false);
	}

	/**
	 * On OK, checks the editor values and writes them as a table row; every path except a rejected
	 * amount ends with the editor hidden.
	 */
	private void okCancelAction(ActionEvent e)
	{
		if("ok".equals(e.getActionCommand()))
		{
			// With no type selected, for example when setData found no items, OK just closes the
			// editor without adding a row.
			if(objectsCB.getSelectedIndex() < 0)
			{
				editorPanel.setVisible(false);
				return;
			}

			// An amount of zero or less is rejected and the editor stays open so the value can be
			// corrected.
			if(Utils.parseInt(amountTF.getText()) <= 0)
			{
				JOptionPane.showMessageDialog(this, "Введите значение количества больше нуля!", "Сообщение",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			int type = Utils.parseInt(ClientUtils.getIDFromComboBox(objectsCB));

			// ищем строку с данным типом в таблице и удаляем её из таблицы
			for(int i = 0; i < objectTable.getRowCount(); i++)
			{
				// Column 0 holds the type id as text.
				int rowType = Utils.parseInt((String)objectTable.getValueAt(i, 0));
				if(rowType == type)
				{
					// Removing the matching row before adding turns OK into an update. With rows
					// 3:5 and 7:2, saving type 3 with amount 9 leaves 7:2 and then 3:9, so the
					// updated row moves to the end.
					objectTable.removeRow(i);
					break;
				}
			}

			// The amount is stored as the typed text rather than the parsed number, so input such
			// as 007 stays in the cell and is sent that way by setRequestData.
			String amount = amountTF.getText();
			String title = objectDictionary.get(type);

			Vector<String> rowData = new Vector<String>();
			rowData.add(String.valueOf(type));
			rowData.add(amount);
			rowData.add(title);

			objectTable.addRow(rowData);
		}
		else if("cancel".equals(e.getActionCommand()))
		{
		}

		editorPanel.setVisible(false);
	}

	/**
	 * New resets the editor to the first type with amount 0, which OK rejects until the amount is
	 * changed.
	 */
	private void newEditDeleteButtonsPressed(ActionEvent e)
	{
		if("new".equals(e.getActionCommand()))
		{
			editorPanel.setVisible(true);

			if(objectsCB.getItemCount() > 0)
				objectsCB.setSelectedIndex(0);

			amountTF.setText("0");
		}
		else if("delete".equals(e.getActionCommand()))
		{
			// Delete needs a selected row and an explicit confirmation.
			int row = objectTable.getSelectedRow();
			if(row < 0)
			{
				JOptionPane.showMessageDialog(this, "Выберите строку!", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Only an explicit Yes removes the row. No or closing the dialog aborts.
			if(JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите удалить выбранный элемент таблицы?",
					"Подтверждение удаления", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;

			objectTable.removeRow(row);
		}
		else if("edit".equals(e.getActionCommand()))
		{
			// Edit stops when no row id comes back for the selection.
			String id = ClientUtils.getRowID(this, objectTable, "Выберите строку!");
			if(id == null)
				return;

			int size = objectsCB.getItemCount();
			// Selects the combo item whose stored id equals the row's id; if none matches, the
			// earlier selection stays and OK would save that type instead.
			for(int i = 0; i < size; i++)
			{
				ComboBoxItem item = (ComboBoxItem)objectsCB.getItemAt(i);
				String cur_id = (String)item.getObject();
				if(cur_id.equals(id))
				{
					objectsCB.setSelectedIndex(i);
					break;
				}
			}

			// Column 1 of the selected row holds the amount text.
			int row = objectTable.getSelectedRow();
			String amount = (String)objectTable.getValueAt(row, 1);
			amountTF.setText(amount);

			editorPanel.setVisible(true);
		}
	}

	/**
	 * Fills the combo box and rebuilds objectDictionary from the same objects node, so the titles
	 * match the listed items.
	 */
	public void setData(Document doc)
	{
		Node objectNode = XMLUtils.getNode(doc, OBJECTS_NODE);
		ClientUtils.buildComboBox(objectsCB, objectNode, null);

		// строим справочник type -> title
		NodeList nl = objectNode.getChildNodes();
		int size = nl.getLength();
		objectDictionary = new HashMap<Integer, String>(size);
		for(int i = 0; i < size; i++)
		{
			Element child = (Element)nl.item(i);
			// Only item children contribute; each id attribute is parsed to an int key with its
			// title as value, and a repeated id keeps the last title.
			if("item".equals(child.getNodeName()))
			{
				int id = Utils.parseInt(child.getAttribute("id"));
				String title = child.getAttribute("title");
				objectDictionary.put(id, title);
			}
		}
	}

	public void setPatternData(Element pattern)
	{
		// Clearing first means a pattern without an objects element shows an empty table.
		objectTable.removeRows();

		Element objects = XMLUtils.findElement(pattern, OBJECTS_NODE);
		if(objects == null)
			return;

		// getElementsByTagName matches object elements at any depth below objects, not only direct
		// children.
		NodeList objectNodes = objects.getElementsByTagName("object");
		int count = objectNodes.getLength();
		for(int i = 0; i < count; i++)
		{
			Element child = (Element)objectNodes.item(i);
			int type = Utils.parseInt(child.getAttribute("type"));
			// The amount is parsed and turned back into text, so the cell holds the normalized
			// number.
			int amount = Utils.parseInt(child.getAttribute("amount"));

			String title = objectDictionary.get(type);

			Vector<String> rowData = new Vector<String>();
			rowData.add(String.valueOf(type));
			rowData.add(String.valueOf(amount));
			rowData.add(title);

			objectTable.addRow(rowData);
		}
	}

	public void resetData()
	{
		objectTable.removeRows();
	}

	/**
	 * Joins rows as type:amount with commas; rows (3,5) and (7,2) give 3:5,7:2, and an empty table
	 * sends an empty string.
	 */
	public void setRequestData(Request request)
	{
		String objects = "";
		for(int i = 0; i < objectTable.getRowCount(); i++)
		{
			// The accumulated text is non-blank after the first pair, so a comma separates every
			// following pair.
			if(Utils.notBlankString(objects))
				objects += ",";
			objects += objectTable.getValueAt(i, 0) + ":" + objectTable.getValueAt(i, 1);
		}

		request.setAttribute(OBJECTS_NODE, objects);
	}
}
