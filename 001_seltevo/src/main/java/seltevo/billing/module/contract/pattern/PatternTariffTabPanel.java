/*
 * Holds two checkbox tables for a pattern's tariffs, with tariff groups in the upper half and
 * tariff plans in the lower half. setData loads the rows of both tables. setPatternData ticks the
 * plans listed in the pattern's tariff attribute, whose items are tpid or tpid:pos, and ticks the
 * groups listed in tariff_group. setRequestData writes the ticked plans back in the same
 * tpid[:pos] form and sends the groups as tgid.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PatternTariffTabPanel extends PatternBaseTabPanel
{
	private static final String TARIFF_GROUPS = "tariff_groups";
	private static final String TARIFFS = "tariffs";
	private static final String TARIFF = "tariff";

	private BGTable tariffTable;
	private BGTable tariffGroupTable;

	public PatternTariffTabPanel(Document moduleDoc)
	{
		tariffTable = new BGTable();
		tariffGroupTable = new BGTable();

		JPanel tarifPanel = new JPanel();
		tarifPanel.setLayout(new GridBagLayout());
		tarifPanel.add(new JScrollPane(tariffTable), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

		JPanel tariffGroupPanel = new JPanel();
		tariffGroupPanel.setLayout(new GridBagLayout());
		tariffGroupPanel.add(new JScrollPane(tariffGroupTable), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// A 2x1 GridLayout gives each table an equal half of the height, with groups added first.
		setLayout(new GridLayout(2, 1));
		add(tariffGroupPanel, null);
		add(tarifPanel, null);

		tariffTable.setHeader(rb_name, moduleDoc, "pattern_check_tariff");
		tariffGroupTable.setHeader(rb_name, moduleDoc, "pattern_check");
	}

	public void setData(Document doc)
	{
		tariffGroupTable.updateData(XMLUtils.getNode(doc, TARIFF_GROUPS));
		tariffTable.updateData(XMLUtils.getNode(doc, TARIFFS));
	}

	public void setPatternData(Element pattern)
	{
		List<String> tariffList;
		tariffList = Utils.stringToList(pattern.getAttribute(TARIFF));

		// формат элемента списка: tpid[:pos]
		Map<Integer, Integer> tariffPosMap = new HashMap<Integer, Integer>();
		// A list such as 5,8:2 gives the map {5→0, 8→2}; a plan without a position maps to 0, and
		// a repeated tpid keeps the last position.
		for(String tariff : tariffList)
		{
			String[] tpid_pos = tariff.split(":");
			int pos = 0;

			if(tpid_pos.length > 1)
				pos = Utils.parseInt(tpid_pos[1]);

			tariffPosMap.put(Utils.parseInt(tpid_pos[0]), pos);
		}

		for(int i = 0; i < tariffTable.getRowCount(); i++)
		{
			int id = Utils.parseInt(tariffTable.getColumnValueString(i, "id"));
			// Rows with an id of 0 or less are skipped and keep their earlier tick and position.
			if(id > 0)
			{
				Integer pos = tariffPosMap.get(id);
				// A row is ticked exactly when its tpid is in the map, and unticked rows get
				// position 0.
				tariffTable.setColumnValue(i, "value", pos != null);
				tariffTable.setColumnValue(i, "pos", pos == null ? "0" : String.valueOf(pos));
			}
		}

		List<String> tariffGroupList = Utils.stringToList(pattern.getAttribute("tariff_group"));

		for(int i = 0; i < tariffGroupTable.getRowCount(); i++)
		{
			// Group ids are compared as strings, so an attribute entry 05 would not match a row id
			// of 5.
			String id = tariffGroupTable.getRowID(i, null);
			if(id != null)
			{
				Boolean b = new Boolean(tariffGroupList.contains(id));
				// Column 1 of the group model holds the checkbox.
				tariffGroupTable.getBGTableModel().setValueAt(b, i, 1);
			}
		}
	}

	public void resetData()
	{
		tariffGroupTable.setRadioValue(1, 0);
		if(tariffTable.getRowCount() > 0)
		{
			// Column 0 of the first tariff row is parsed with 0 as fallback and passed as the
			// radio value for column 1.
			int tpid = Utils.parseInt((String)tariffTable.getValueAt(0, 0), 0);
			tariffTable.setRadioValue(1, tpid);
		}
	}

	public void setRequestData(Request request)
	{
		StringBuilder tariffPlans = new StringBuilder();
		int size = tariffTable.getRowCount();
		for(int i = 0; i < size; i++)
		{
			Boolean selected = (Boolean)tariffTable.getColumnValue(i, "value");
			if(selected)
			{
				if(tariffPlans.length() > 0)
					tariffPlans.append(",");

				String tpid = tariffTable.getColumnValueString(i, "id");
				int pos = Utils.parseInt(tariffTable.getColumnValueString(i, "pos"));

				tariffPlans.append(tpid);
				// A position of 0 is left out, so ticked plans 5 with position 0 and 8 with
				// position 2 give 5,8:2, the form that setPatternData parses.
				if(pos > 0)
					tariffPlans.append(":").append(pos);
			}
		}

		request.setAttribute(TARIFF, tariffPlans.toString());
		request.setAttribute("tgid", tariffGroupTable.getValues(0, 1));
	}
}
