/*
 * Tariff tree node that edits a from-to interval of service values with a unit. The editor panel
 * is built once in the constructor. setData parses stored data, loadData fills the fields and the
 * unit choice, and serializeData stores them back under from, to and type and refreshes the tree
 * label.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Узел тарифа: интервал значений услуги (от - до)
 */
public class ServiceIntervalTariffTreeNode extends DefaultTariffTreeNode
{

    private static Icon icon = ClientUtils.getIcon("bank");

    private JLabel _view = new JLabel();

    private JPanel _editor = new JPanel();

    private FloatTextField _from = new FloatTextField();

    private FloatTextField _to = new FloatTextField();

    private BGComboBox _limitType = new BGComboBox();

    public ServiceIntervalTariffTreeNode()
    {
        _view.setIcon(icon);
        _from.setColumns(10);
        _to.setColumns(10);

        _editor.add(new JLabel("от: "));
        _editor.add(_from);
        _editor.add(new JLabel(" до: "));
        _editor.add(_to);
        _editor.add(new JLabel(" "));
        _editor.add(_limitType);

        initLimitTypeCombo();
    }

    private void initLimitTypeCombo()
    {
        // Every item carries an empty value, so the unit is stored by its position in this list:
        // KB is 0 and минут is 3. Reordering these items changes the meaning of saved data.
        _limitType.addItem(new ComboBoxItem("", "KB"));
        _limitType.addItem(new ComboBoxItem("", "MB"));
        _limitType.addItem(new ComboBoxItem("", "GB"));
        _limitType.addItem(new ComboBoxItem("", "минут"));
        _limitType.addItem(new ComboBoxItem("", "часов"));
    }

    protected JPanel getEditorPanel()
    {
        return _editor;
    }

    public Component getView()
    {
        return _view;
    }

    protected void loadData()
    {
        Map<?,?> data = getDataInHash();

        String from = (String) data.get("from");
        String to = (String) data.get("to");
        // A missing type defaults to 0, which is KB. A stored index above 4 or below -1 makes
        // JComboBox.setSelectedIndex throw an IllegalArgumentException.
        int pos = Utils.parseInt((String) data.get("type"), 0);
        _limitType.setSelectedIndex(pos);

        _from.setText(from);
        _to.setText(to);
    }

    private void updateView()
    {
        StringBuffer sb = new StringBuffer();
        // The unit is appended straight after the upper bound, so 0, 100 and MB give "0 - 100MB".
        sb.append(_from.getText());
        sb.append(" - ");
        sb.append(_to.getText());

        ComboBoxItem item = (ComboBoxItem) _limitType.getSelectedItem();
        if (item != null)
        {
            sb.append(item.toString());
        }

        _view.setText(sb.toString());
    }

    protected void serializeData()
    {
        Map<String, String> data = new HashMap<String, String>();

        // Saves the position rather than the item value, matching how loadData restores it.
        data.put("type", String.valueOf(_limitType.getSelectedIndex()));
        data.put("from", _from.getText());
        data.put("to", _to.getText());

        setDataInHash(data);
        updateView();
    }

    public void setData(String data)
    {
        super.setData(data);
        loadData();
        updateView();
    }
}
