/*
 * Groups tariff tree nodes under a named folder whose name is the node's data string. A text field
 * edits the name, getView shows it, and the XML form keeps it in a title attribute, written or
 * read before the children. compareTo orders folders by name only against other folders.
 */
package seltevo.billing.module.tariff;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Безымянный каталог узлов дерева тарифа, для группировки.
 */
public class CatalogTariffTreeNode extends DefaultTariffTreeNode
{
    /**
     * Static, so every catalog node shares one icon instance.
     */
    private static Icon icon = ClientUtils.getIcon("folder");

    private JPanel propsPanel = new JPanel();
    /**
     * This default text stays only until getView first replaces it with the data.
     */
    protected JLabel view = new JLabel("Безымянный каталог");

    private JTextField textField;

    public CatalogTariffTreeNode()
    {
        view.setIcon(icon);
        textField = new JTextField();
        textField.setPreferredSize(new Dimension(100, 21));
        propsPanel.add(textField);
    }

    @Override
    protected JPanel getEditorPanel()
    {
        return propsPanel;
    }

    @Override
    public Component getView()
    {
        // показываем название каталога
        view.setText(getData());
        return view;
    }

    @Override
    protected void serializeData()
    {
        setData(textField.getText());
    }

    @Override
    protected void loadData()
    {
        textField.setText(getData());
    }

    /**
     * Сравниваем каталоги только между собой.
     */
    @Override
    public int compareTo(Object o)
    {
        // Any node that is not a catalog gets -1, so this node orders before it; two catalogs
        // compare by name, for example "A" against "B" gives a negative value.
        int result = -1;
        if (o instanceof CatalogTariffTreeNode)
        {
            String catName = ((CatalogTariffTreeNode)o).getData();
            result = getData().compareTo(catName);
        }
        return result;
    }

    /**
     * Возвращает наименование каталога.
     */
    public String getName()
    {
        return getData();
    }

    @Override
    public void serializeToXML(Element el)
    {
        // The name goes in first, then the child nodes are written under the same element.
        el.setAttribute("title", getName());
        serializeChildsToXML(el);
    }

    @Override
    public void loadFromXML(Element el)
    {
        // A missing attribute yields an empty string from the DOM, so the folder then gets an
        // empty name.
        String title = el.getAttribute("title");
        setData(title);
        // The name is saved as node data before the children load, as in the other loadFromXML
        // methods here.
        saveData();
        loadChildsFromXML(el);
    }
}
