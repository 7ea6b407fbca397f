/*
 * Shows the available scripts in a table with a checkbox value column and converts between that
 * column and the pattern's script attribute, a list of script ids. setData loads the rows from the
 * scripts node. setPatternData ticks each row whose id appears in the list, and setRequestData
 * writes the ticked ids back under the same attribute. The attribute is read with
 * Utils.stringToIntegerList and written with Utils.listToString.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель отображения списка скриптов при редактировании шаблонов договоров
 */
public class PatternScriptTabPanel extends PatternBaseTabPanel
{
	private static final String SCRIPT = "script";

	private static final String SCRIPTS = "scripts";

	private BGTable scriptTable;

	public PatternScriptTabPanel(Document moduleDoc)
	{
		scriptTable = new BGTable();

		setLayout(new GridBagLayout());
		add(new JScrollPane(scriptTable), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		scriptTable.setHeader(rb_name, moduleDoc, "pattern_check");
	}

	public void setData(Document doc)
	{
		scriptTable.updateData(XMLUtils.getNode(doc, SCRIPTS));
	}

	public void setPatternData(Element pattern)
	{
		List<Integer> scriptList = Utils.stringToIntegerList(pattern.getAttribute(SCRIPT));
		// Every row is set to true or false, so ticks left from a previously shown pattern are
		// cleared.
		for(int i = 0; i < scriptTable.getRowCount(); i++)
		{
			// The id column is parsed to an int so it can be compared with the Integer list.
			int id = Utils.parseInt(scriptTable.getColumnValueString(i, "id"));
			if(scriptList.contains(id))
				scriptTable.setColumnValue(i, "value", Boolean.TRUE);
			else
				scriptTable.setColumnValue(i, "value", Boolean.FALSE);
		}
	}

	public void resetData()
	{
		scriptTable.setRadioValue(1, 0);
	}

	public void setRequestData(Request request)
	{
		List<Integer> scriptList = new ArrayList<Integer>();

		for(int i = 0; i < scriptTable.getRowCount(); i++)
		{
			int id = Utils.parseInt(scriptTable.getColumnValueString(i, "id"));
			// Unboxing assumes each row's value cell holds a Boolean.
			boolean value = ((Boolean)scriptTable.getColumnValue(i, "value")).booleanValue();
			if(value)
				scriptList.add(id);
		}

		request.setAttribute(SCRIPT, Utils.listToString(scriptList));
	}
}
