/*
 * Tree node describing traffic between a lower and an upper bound for a zone from the "zones"
 * directory, with one of two modes. The node's key-value data holds the keys "zone", "from", "to"
 * and "mode". extractData copies them into fields that the view and loadData use, and
 * serializeData reads the editor widgets back into those fields and the data. XML export writes
 * the same four values as attributes, and import copies the attributes straight back, so zone ids
 * are kept as numbers and not matched against the directory.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.tariff.directory.Directory;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Трафик от-до за период(минута/месяц) для указанной зоны
 */
public class ZoneTrafficRangeTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("service_range");

	private Directory zonesDir;

	private JPanel editor;
	private BGComboBox zoneCombo;
	private IntTextField fromTf, toTf;
	private BGComboBox modeCb;
	private JLabel view;

	private int zoneId;
	private String from, to;
	private int modeId;

	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode  parent, Map<Integer, List<Element>> childsArray)
	{
		super.init(id, mtree, type, tree, config, parent, childsArray);

		// zonesDir is needed by the editor and the view, so init must run before either of them.
		zonesDir = getDirManager().getDirectory("zones");
	}

	@Override
	protected JPanel getEditorPanel() {
		// Built once. Both bound fields reject values below 0 and are five columns wide; the mode
		// combo's ids "0" and "1" are the values stored under "mode".
		if (editor == null)
		{
			editor = new JPanel();
			editor.add(new JLabel("Трафик "));
			zoneCombo = new BGComboBox();
			buildDirectoryCombo(zonesDir, zoneCombo);
			editor.add(zoneCombo);
			editor.add(new JLabel(" от "));
			fromTf = new IntTextField();
			fromTf.setColumns(5);
			fromTf.setMinValue(0L);
			toTf = new IntTextField();
			toTf.setColumns(5);
			toTf.setMinValue(0L);
			editor.add(fromTf);
			editor.add(new JLabel(" до "));
			editor.add(toTf);
			editor.add(new JLabel(" мин./месяц "));
			modeCb = new BGComboBox();
			modeCb.addItem(new ComboBoxItem("0",getModeTitle(0)));
			modeCb.addItem(new ComboBoxItem("1",getModeTitle(1)));
			editor.add(modeCb);
		}
		return editor;
	}

	public Component getView()
	{
		if (view == null)
			view = new JLabel(icon, SwingConstants.LEFT);
		// Rebuilt from the stored data on every call, so the label reflects the last saved values,
		// not unsaved editor input.
		extractData();

		StringBuilder sb = new StringBuilder(100);
		sb.append("Трафик ");
		sb.append(zonesDir.getValue(zoneId)).append(" от ");
		sb.append(from).append(" до ");
		sb.append(to).append(" мин./месяц ");
		sb.append(getModeTitle(modeId));
		view.setText(sb.toString());
		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();

		zoneId = Utils.parseInt(data.get("zone"));
		from = Utils.maskNull(data.get("from"));
		to = Utils.maskNull(data.get("to"));
		modeId = Utils.parseInt(data.get("mode"));
	}

	protected void loadData()
	{
		extractData();
		setDirectoryItemSelection(zoneCombo, zoneId);
		// Selects the mode item whose id equals the stored mode as a string, for example "1" for
		// mode 1.
		ClientUtils.setComboBoxSelection(modeCb, String.valueOf(modeId));
        // These widgets exist only after getEditorPanel, which must have been called first.
        fromTf.setText(from);
        toTf.setText(to);
	}

	protected void serializeData()
	{
		// The fields are updated together with the data, so they match what was just written.
		from = fromTf.getText();
		to = toTf.getText();
		zoneId = getIdFromDirectoryCombo(zoneCombo);
		modeId = Utils.parseInt(ClientUtils.getIDFromComboBox(modeCb));

		Map<String, String> data = new HashMap<String, String>();
		data.put("from", from);
		data.put("to", to);
		data.put("zone", String.valueOf(zoneId));
		data.put("mode", String.valueOf(modeId));
		setDataInHash(data);
	}

	/**
	 * Writes the fields after re-reading them from the stored data.
	 */
	public void serializeToXML(Element el) {
		extractData();
		super.serializeToXML(el);
		el.setAttribute("from", from);
		el.setAttribute("to", to);
		// The zone goes out as its numeric id, not as a title, so an import elsewhere keeps the
		// same number.
		el.setAttribute("zone", String.valueOf(zoneId));
		el.setAttribute("mode", String.valueOf(modeId));
		serializeChildsToXML(el);
	}

	public void loadFromXML(Element el)
	{
		Map<String, String> data = new HashMap<String, String>();
		// Absent attributes come back from DOM as empty strings and are stored that way; the data
		// is saved before the children are loaded.
		data.put("from", el.getAttribute("from"));
		data.put("to", el.getAttribute("to"));
		data.put("zone", el.getAttribute("zone"));
		data.put("mode", el.getAttribute("mode"));
		setDataInHash(data);
		saveData();
		loadChildsFromXML(el);
	}

	/**
	 * Mode 0 gets the first title. Every other value, 1 or any unexpected number, falls through to
	 * the default title.
	 */
	private static final String getModeTitle(int mode) {
		String result = "безусловно";
		if (mode == 0) {
			result = "проп. периоду";
		}
		return result;
	}

}
