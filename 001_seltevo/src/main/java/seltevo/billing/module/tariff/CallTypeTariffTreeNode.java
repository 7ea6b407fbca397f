/*
 * A tree node for the call direction, stored in the node data as "1" or "2", which is the combo
 * index plus one. getView turns the stored code into a label text with an icon, loadData selects
 * the matching combo entry, and serializeData writes the selection back as a code.
 */
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class CallTypeTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon _iconIn  = ClientUtils.getIcon("arrow_l");
	private static Icon _iconOut = ClientUtils.getIcon("arrow_r");
	
	private JLabel _view = new JLabel();
	private JComboBox _typeCombo;
    
    public CallTypeTariffTreeNode()
    {
    	_typeCombo = new JComboBox();
	}
	
	protected JPanel getEditorPanel()
    {
    	_typeCombo.addItem("Исходящие звонки");
    	_typeCombo.addItem("Входящие звонки");
    	
    	JPanel editor = new JPanel();
    	editor.add(_typeCombo);
    	
        return editor;
    }
	
	public Component getView()
	{
		// Missing or unparsable data becomes -1 and falls through to the "Не определено" branch.
		int call_type = Utils.parseInt(getData(), -1);

		if (call_type == 1)
		{
			_view.setText("Исходящие звонки");
			_view.setIcon(_iconIn);
		}
		else if (call_type == 2)
		{
			_view.setText("Входящие звонки");
			_view.setIcon(_iconOut);
		}
		else
		{
			_view.setText("Не определено");
		}
		
		return _view;
	}
    
    protected void loadData()
	{
		int call_type = Utils.parseInt(getData(), -1);
		// Only positive codes change the selection; for example, data "2" selects index 1, the
		// incoming entry, while 0 or -1 leaves the combo as it is.
		if (call_type > 0)
		{
			_typeCombo.setSelectedIndex(call_type - 1);
		}
	}
	
	protected void serializeData()
	{
		// With nothing selected, the index is -1, so "0" is stored.
		int call_type = _typeCombo.getSelectedIndex() + 1;
		setData(String.valueOf(call_type));
	}
}
