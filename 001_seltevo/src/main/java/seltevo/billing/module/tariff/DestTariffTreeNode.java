/*
 * A node for a call destination whose data is an integer code from the "destinations" directory.
 * init fetches that directory, the editor combo lists its items, and loadData and serializeData
 * move between a code and the selected item. The view, compareTo and XML all use the title looked
 * up from the code, so in the XML form the node is identified by name and loadFromXML maps the
 * name back to a code.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class DestTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("home");
	
	private BGComboBox combo;
	private JLabel view = new JLabel(icon, JLabel.LEFT);
	private Directory dir;
	
	public DestTariffTreeNode()
	{
	}

	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
	{
		super.init(id, mtree, type, tree, config, parent, nodes);
		// The directory is fetched after the base init, and it may be null, in which case the
		// editor combo is empty and the titles are blank.
		dir = getDirManager().getDirectory("destinations");
	}


    protected JPanel getEditorPanel()
    {
        JPanel propsPanel = new JPanel();

        if (dir != null)
            combo = new BGComboBox(new Vector<Object>(dir.getItems()));
        else
            combo = new BGComboBox();

        propsPanel.add(combo);

        return propsPanel;
    }

	public Component getView()
	{
		StringBuffer label = new StringBuffer("Направление: ");
		label.append(getDestTitle());
		view.setText(label.toString());
		return view;
	}

    protected void loadData()
    {
    	String data = getData();

		// The stored data is trimmed and matched against each item's code; if nothing matches, the
		// current selection stays.
		for (int i = 0; i < combo.getItemCount(); i++)
		{
			DirectoryItem di = (DirectoryItem)combo.getItemAt(i);

			if (di != null && String.valueOf(di.getCode()).equals(data.trim()))
			{
				combo.setSelectedIndex(i);
				break;
			}
		}
	}

	protected void serializeData()
    {
        DirectoryItem di = (DirectoryItem)combo.getSelectedItem();
		if (di != null)
		{
			// The code is saved at once; with nothing selected, the data is left unchanged.
			super.setData(String.valueOf(di.getCode()));
			saveData();
		}
	}

	public String getDestTitle()
	{
		String result = "";
		String data = getData();
		// No directory or empty data gives an empty title, while non-numeric data makes
		// Integer.parseInt throw NumberFormatException.
		if (dir != null && data != null && data.length() > 0)
		{
			String title = dir.getValue(Integer.parseInt(data));
			if (title != null)
			{
				result = title;
			}
        }
		return result;
	}

	/**
	 * Сравнение свойственно только для "своих" узлов.
	 */
	public int compareTo(Object o)
	{
		// Against a node of another type this gives -1; two destinations compare by title, so ""
		// sorts before any named one.
		int result = -1;
		if (o instanceof DestTariffTreeNode)
		{
			result = getDestTitle().compareTo(((DestTariffTreeNode)o).getDestTitle());
		}
		return result;
	}

    public void serializeToXML(Element el)
    {
        super.serializeToXML(el);
        // The title, not the code, is written, because codes are directory-specific and
        // loadFromXML resolves the title again.
        el.setAttribute("title", getDestTitle());
		serializeChildsToXML(el);
	}

    public void loadFromXML(Element el)
	{
        String title = el.getAttribute("title");
		if (dir != null && title.length() > 0)
		{
            // An unknown title is added to the directory and its returned code is stored. Without
            // the directory the title is skipped.
            int destCode = dir.getCode(title);
            // A negative code from getCode marks the title as unknown.
            if(destCode < 0) 
            {
                destCode = dir.addValue(title);
            }
            setData(String.valueOf(destCode));
			saveData();
		}
		loadChildsFromXML(el);
	}



}
