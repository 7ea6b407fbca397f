/*
 * Tree node that chooses the zone map used by its part of the tariff tree, taken from the
 * "zone_maps" directory. The choice is stored in the node's key-value data under "map_id".
 * extractData turns that into an id and a title, which the view label and the editor's combo
 * selection use. serializeData writes the combo's id back. XML export writes both title and id,
 * but import resolves the map by title alone and adds the title to the directory when it is
 * missing, so ids can differ between the two systems.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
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
 * Узел для указания карты зон, которая будет использоваться данным узлом ТС
 */
public class ZoneMapTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("world");

	private JLabel view;
	private JPanel editor;
	private BGComboBox mapCombo;
	private Directory mapDir;

	private int mapId;
	private String mapTitle;

	/**
	 * The directory is fetched here, so init must run before the editor, view or XML methods,
	 * which all use mapDir.
	 */
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode  parent, Map<Integer, List<Element>> nodes)
	{
		super.init(id, mtree, type, tree, config, parent, nodes);
		mapDir = getDirManager().getDirectory("zone_maps");
	}

	@Override
	protected JPanel getEditorPanel() {		
		// Built once; the combo is filled from the directory at that moment, so later directory
		// additions do not appear in it.
		if ( editor == null )
		{
			editor = new JPanel();
			mapCombo = new BGComboBox();
			buildDirectoryCombo(mapDir, mapCombo);

			editor.add(new JLabel("Использовать карту зон: "));
			editor.add(mapCombo);
		}
		return editor;
	}

	@Override
	public Component getView() {
		if (view == null)
			view = new JLabel(icon, SwingConstants.LEFT);		
		// Re-reads the stored data on every call, so the label follows the latest saved choice.
		extractData();
		StringBuilder sb = new StringBuilder(20);
		sb.append("Использовать карту зон: ");
		sb.append(mapTitle);
		view.setText(sb.toString());
		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		mapId = Utils.parseInt(data.get("map_id"));
		// The title is looked up in the directory by the parsed id each time, rather than being
		// stored in the node's data.
		mapTitle = Utils.maskNull(mapDir.getValue(mapId));
	}

	protected void loadData()
	{
		extractData();
		// Needs mapCombo, which only exists after getEditorPanel has run.
		setDirectoryItemSelection(mapCombo, mapId);
	}

	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();
		// This local shadows the field, so the field keeps the old id until the next extractData.
		int mapId = getIdFromDirectoryCombo(mapCombo);
		data.put("map_id", String.valueOf(mapId));
		setDataInHash(data);
	}

	public void serializeToXML(Element el) {
		super.serializeToXML(el);
		extractData();
		// The title is written only when non-empty; the id is always written, although loadFromXML
		// reads only the title.
		if ( Utils.notEmptyString(mapTitle) )
			el.setAttribute("title", mapTitle);
		el.setAttribute("id", String.valueOf( mapId ) );
		serializeChildsToXML(el);
	}

	public void loadFromXML(Element el)
	{
		HashMap<String, String> data = new HashMap<String, String>(3);
		String title = el.getAttribute("title");
		// Without a title the stored map has no "map_id" entry. For an unknown title, getCode
		// returns a negative value, and addValue then creates the entry and supplies the id that
		// is stored.
		if ( title.length() > 0 )
		{
			int id = mapDir.getCode(title);
			if ( id < 0 )
				id = mapDir.addValue(title);
			data.put("map_id", String.valueOf(id));
		}
		setDataInHash(data);
		saveData();
		loadChildsFromXML(el);
	}

}
