/*
 * A node for one module service whose data holds a service code from the "services" directory.
 * init fetches the directory and sets the icon, the editor combo lists the directory items, and
 * loadData and serializeData convert between the code and the selection. getView resolves the code
 * to a title through extractData, while the XML form keeps the raw code in a sid attribute and not
 * a title.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ModuleServiceTariffTreeNode extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon("services");

	private JPanel propsPanel;
    private JComboBox combo;
    private JLabel view = new JLabel();
    private Directory dir;
	private String serviceTitle;

    public ModuleServiceTariffTreeNode()
    {
    }

    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
        super.init(id, mtree, type, tree, config, parent, nodes);
        // The icon is set here rather than in the constructor, after the base init has run.
        dir = getDirManager().getDirectory("services");
		initView();
    }

	private void initView()
	{
		view.setIcon(icon);
	}

    protected JPanel getEditorPanel()
    {
        // A new panel and combo are built on each call, and loadData and serializeData use the
        // latest combo, so this must run first.
        propsPanel = new JPanel();

        if (dir != null)
            combo = new JComboBox(new Vector<Object>(dir.getItems()));
        else
            combo = new JComboBox();

        propsPanel.add(combo);

        return propsPanel;
    }

	public Component getView()
	{
	    extractData();
	    
	    StringBuffer label = new StringBuffer("Услуга: ");
		label.append(serviceTitle);
		view.setText(label.toString());
		
		return view;
	}

    protected void loadData()
    {
    	String data = getData();
    	// Data that cannot be parsed is treated as code 0.
    	setDirectoryItemSelection(combo, Utils.parseInt(data, 0));
	}

	protected void serializeData()
    {
        DirectoryItem di = (DirectoryItem)combo.getSelectedItem();
		if (di != null)
		{
			// Unlike the destination node, nothing is saved here, and with nothing selected the
			// data stays as it was.
			super.setData(String.valueOf(di.getCode()));
		}
	}

    private void extractData()
    {
    	// Like getEditorPanel, this allows for dir being null.
    	serviceTitle = Utils.maskNull(dir != null ? dir.getValue(Utils.parseInt(getData())) : null);
    }

    public void serializeToXML(Element el)
    {
        super.serializeToXML(el);
        // The code is written as is, so loading in a place with other service codes would point at
        // a different service.
        el.setAttribute("sid", getData());
		serializeChildsToXML(el);
	}

	public void loadFromXML(Element el)
	{
		// A missing sid becomes an empty string in the data.
		setData(el.getAttribute("sid"));
		saveData();
		loadChildsFromXML(el);
	}
}
