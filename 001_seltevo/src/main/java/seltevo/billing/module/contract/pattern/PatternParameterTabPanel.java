/*
 * Shows the parameters in a table with a radio column and maps the pattern's pgid to that column's
 * value. resetData sets the value to 0, and setRequestData sends the table's radio value as the
 * parameter attribute. setData must load the rows first.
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

import ru.seltevo.common.XMLUtils;

public class PatternParameterTabPanel extends PatternBaseTabPanel
{
	private final static String PARAMETERS = "parameters";

	private BGTable parameterTable;

	public PatternParameterTabPanel(Document moduleDoc)
	{
		parameterTable = new BGTable();
		setLayout(new GridBagLayout());
		add(new JScrollPane(parameterTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		parameterTable.setHeader(rb_name, moduleDoc, "pattern_radio");
	}

	public void setData(Document doc)
	{
		parameterTable.updateData(XMLUtils.getNode(doc, PARAMETERS));
	}

	public void setPatternData(Element pattern)
	{
		// Gives getIntValue 0 as its default when reading pgid, the same value that resetData
		// sets.
		parameterTable.setRadioValue(1, getIntValue(pattern, "pgid", 0));
	}

	public void resetData()
	{
		parameterTable.setRadioValue(1, 0);
	}

	public void setRequestData(Request request)
	{
		request.setAttribute("parameter", parameterTable.getRadioValue(0, 1));
	}
}
