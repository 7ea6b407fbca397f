/*
 * Tariff tree node that edits a service volume: an amount, a unit, the period it is counted for
 * and a charging mode. init fills the unit list according to the tariff type's mode attribute, and
 * also fills the period and mode lists. setData parses the stored data, and loadData puts its col,
 * type, for_time and mode values into the controls. serializeData reads the controls back into a
 * map under the same keys and refreshes the tree label through updateView.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Узел тарифа: объём услуги за период и режим его начисления
 */
public class RtServiceRangeTariffTreeNode extends DefaultTariffTreeNode
{

    /**
     * Shared by all instances and set as the icon of each node's label in the constructor.
     */
    private static Icon icon = ClientUtils.getIcon("period");

    private JLabel _view = new JLabel();

    private BGComboBox _type = new BGComboBox();

    private BGComboBox _forTime = new BGComboBox();

    private BGComboBox modeCombo = new BGComboBox();

    private JPanel _edit;

    private IntTextField _col = new IntTextField();

    public RtServiceRangeTariffTreeNode()
    {
        _view.setIcon(icon);
    }

    protected JPanel getEditorPanel()
    {
        // Built on first request only, so later calls return the same panel with the same
        // controls.
        if (_edit == null)
        {
            _edit = new JPanel();
            {
                _col.setColumns(6);
                _edit.add(_col);
                _edit.add(new JLabel(" "));
                _edit.add(_type);
                _edit.add(new JLabel(" "));
                _edit.add(_forTime);
                _edit.add(new JLabel(" "));
                _edit.add(modeCombo);
            }
        }
        return _edit;
    }

    public Component getView()
    {
        return _view;
    }

    protected void loadData()
    {
        Map<?,?> data = getDataInHash();

        // A missing amount leaves the field unchanged.
        String col = (String) data.get("col");
        if (col != null)
        {
            _col.setText(col);
        }

        // Selection is by stored value, so it can only match items that init has already added.
        ClientUtils.setComboBoxSelection(_type, (String) data.get("type"));
        ClientUtils.setComboBoxSelection(_forTime, (String) data.get("for_time"));
        ClientUtils.setComboBoxSelection(modeCombo, (String) data.get("mode"));
    }

    protected void serializeData()
    {
        Map<String, String> data = new HashMap<String, String>();

        // Each combo is saved as the value of its item rather than the shown text, for example "2"
        // for MB.
        data.put("col", _col.getText());
        ComboBoxItem item = (ComboBoxItem) _type.getSelectedItem();
        data.put("type", (String) item.getObject());

        item = (ComboBoxItem) _forTime.getSelectedItem();
        data.put("for_time", (String) item.getObject());

        item = (ComboBoxItem) modeCombo.getSelectedItem();
        data.put("mode", (String) item.getObject());

        setDataInHash(data);
        updateView();
    }

    /**
     * Builds the label from amount, unit, period and, in some cases, mode. For example, 10, MB, за
     * месяц and безусловно give "10 MB за месяц безусловно". It expects every combo to have a
     * selected item.
     */
    private void updateView()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(_col.getText());
        sb.append(" ");

        ComboBoxItem item = (ComboBoxItem) _type.getSelectedItem();
        sb.append(item.toString());
        sb.append(" ");

        item = (ComboBoxItem) _forTime.getSelectedItem();
        sb.append(item.toString());
        sb.append(" ");

        // The mode text is shown only for the month ("1") and accounting-period ("3") choices. For
        // the daily choice the label ends with the period and a trailing space.
        if ("1".equals(item.getObject()) || "3".equals(item.getObject()))
        {
            item = (ComboBoxItem) modeCombo.getSelectedItem();
            sb.append(item.toString());
        }

        _view.setText(sb.toString());
    }

    public void setData(String data)
    {
        super.setData(data);
        loadData();
        updateView();
    }

    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
        Map<Integer, List<Element>> childsArray)
    {
        super.init(id, mtree, type, tree, config, parent, childsArray);

        // Without a type element, both unit groups are offered. A DOM element that lacks the
        // attribute returns an empty string, which also enables both groups.
        String mode = "0";
        Element ref = config.getTypeElement(getType());
        if (ref != null)
        {
            mode = ref.getAttribute("mode");
        }

        // Mode "2" leaves out the byte units and mode "1" leaves out the time units, so any other
        // value offers all seven units.
        if (!mode.equals("2"))
        {
            _type.addItem(new ComboBoxItem("0", "байт"));
            _type.addItem(new ComboBoxItem("1", "KB"));
            _type.addItem(new ComboBoxItem("2", "MB"));
            _type.addItem(new ComboBoxItem("3", "GB"));
        }

        if (!mode.equals("1"))
        {
            _type.addItem(new ComboBoxItem("4", "секунд"));
            _type.addItem(new ComboBoxItem("5", "минут"));
            _type.addItem(new ComboBoxItem("6", "часов"));
        }

        _forTime.addItem(new ComboBoxItem("1", "за месяц"));
        _forTime.addItem(new ComboBoxItem("2", "за день"));
        _forTime.addItem(new ComboBoxItem("3", "за учетный период"));

        modeCombo.addItem(new ComboBoxItem("0", "безусловно"));
        modeCombo.addItem(new ComboBoxItem("1", "пропорционально периоду разрешённой услуги"));
        modeCombo.addItem(new ComboBoxItem("2", "пропорционально периоду действия тарифа"));
        modeCombo.addItem(new ComboBoxItem("3",
                "пропорционально периоду действия тарифа (с учетом \"приостановлен\" и \"закрыт\")"));
    }
}
