/*
 * Keeps the tariff configuration as free text in the node's data string. The editor wraps a
 * ConfigEditorPane in a scroll pane, loadData and serializeData copy text between that pane and
 * the data, and XML carries the text in a data attribute ahead of the children. getPrefixes hands
 * out the same raw text.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.ConfigEditorPane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ConfigTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon  icon  = ClientUtils.getIcon("config");
	/**
	 * Static and set up once in the static block, so every configuration node shows the same label
	 * and icon.
	 */
	private static JLabel _view = new JLabel("Конфигурация тарифа");
	private ConfigEditorPane config;
    
    static
    {
        _view.setIcon(icon);
    }

	protected JPanel getEditorPanel()
    {
        // A new pane is made on each call, and loadData and serializeData work on the latest one,
        // so this must run before either of them or config is still null.
        config = new ConfigEditorPane();
        
        JPanel propsPanel = new JPanel();
        JScrollPane prefScroll = new JScrollPane(config);
        prefScroll.setPreferredSize(new Dimension(300, 200));
        propsPanel.add(prefScroll);
        
        return propsPanel;
    }

	public Component getView()
	{
        return _view;
	}
    
	protected void loadData()
    {
        config.setText(getData());
    }

	protected void serializeData()
    {
        setData(config.getText());
    }

    public String getPrefixes()
    {
        return getData();
    }

    public void serializeToXML(Element el)
    {
        super.serializeToXML(el);
        el.setAttribute("data", getData());
        serializeChildsToXML(el);
	}
    
    public void loadFromXML(Element el)
	{
        String data = el.getAttribute("data");
        // An empty or missing attribute keeps the current data, but the children are loaded either
        // way.
        if (data.length() > 0)
        {
            setData(String.valueOf(data));
            saveData();
        }
        loadChildsFromXML(el);
    }
}
