/*
 * Shows groups in a table with a check column and converts between those checks and a numeric
 * bitmask stored on a pattern element. setData fills the rows from the "groups" node.
 * setPatternData sets each row's check from the bit matching its row ID. resetData clears every
 * check, and setRequestData sends the table's values from columns 0 and 1 as "groups". setData
 * must run before setPatternData, because the loop only visits rows already in the table.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PatternGroupTabPanel extends PatternBaseTabPanel
{
	private static final String GROUPS = "groups";
	
	private BGTable groupTable;
	
	public PatternGroupTabPanel(Document moduleDoc)
	{
		this.groupTable = new BGTable();
		
		setLayout(new GridBagLayout());
		add(new JScrollPane(groupTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		groupTable.setHeader(rb_name, moduleDoc, "pattern_check");
	}
	
	public void setData(Document doc)
	{
		groupTable.updateData(XMLUtils.getNode(doc, GROUPS));
	}

	public void setPatternData(Element pattern)
	{
		// A missing or unparsable attribute gives mask 0, which unchecks every row with a valid
		// ID. Example: groups=5 (binary 101) checks the rows with IDs 0 and 2.
		long groups = Utils.parseLong(XMLUtils.getAttributeValue(pattern, GROUPS, "0"), 0);
		
		// каждая группа - бит в маске groups
		for(int i = 0; i < groupTable.getRowCount(); i++)
		{
			int id = Utils.parseInt(groupTable.getRowID(i, null), -1);
			// A row whose ID does not parse gets -1 and is skipped, so its check stays as it was.
			if(id >= 0)
			{
				Boolean b = new Boolean((groups & (1L << id)) != 0);
				groupTable.getBGTableModel().setValueAt(b, i, 1);
			}
		}
	}

	public void resetData()
	{
		// удаление ранее отмеченных галочкой 
		for(int i = 0; i < groupTable.getRowCount(); i++)
			groupTable.getBGTableModel().setValueAt(new Boolean(false), i, 1);
	}

	public void setRequestData(Request request)
	{
		request.setAttribute(GROUPS, groupTable.getValues(0, 1));
	}
}
