/*
 * Tariff tree node that holds a price for a number of service units, stored in the data map under
 * cost and col. getEditorPanel creates a new panel and new fields on every call. loadData and
 * serializeData read and write those fields, so they depend on the panel having been built first.
 * getView builds a new label from the stored map each time it is called.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ServiceUnitCostTariffTreeNode
		extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "coin");
	private JPanel _edit;
	private FloatTextField _cost;
	private IntTextField _col;
		
	@Override
	protected JPanel getEditorPanel()
	{
		_edit = new JPanel();
		_cost = new FloatTextField();
		_col = new IntTextField();
		
		_cost.setColumns( 10);
		
		_edit.add(new JLabel( " Цена "));
		_edit.add(_cost);
		_edit.add(new JLabel( " за "));
		_edit.add(_col);
		_edit.add(new JLabel( " единиц услуги"));
		
		return _edit;
	}

	/**
	 * Отображение в дереве тарифных опций
	 */
	@Override
	public Component getView()
	{
		Map<String, String> data = getDataInHash();
		
		// A missing key appears as the text "null", because string concatenation turns a null
		// value into that word.
		JLabel _view = new JLabel();
		_view.setIcon( icon);
		_view.setText( data.get( "cost")+" за "+data.get( "col")+" единиц услуги");
		
		return _view;
	}
	
	/**
	 * Загрузка данных тарифной опции
	 */
	@Override
	protected void loadData()
	{
		Map<String, String> data = getDataInHash();
		
		String cost = data.get( "cost");
		String col = data.get( "col");
		
		// A missing key leaves the freshly created field empty.
		if( cost != null)
			_cost.setText( cost);
		if( col != null)
			_col.setText( col);
	}
	
	/**
	 * Сохранение данных тарифной опции
	 */
	@Override
	protected void serializeData()
	{
		// The capacity of 2 matches the two keys written below.
		Map<String, String> data = new HashMap<String, String>(2);
		
		data.put( "cost", _cost.getText());
		data.put( "col", _col.getText());
		
		setDataInHash( data);
	}
}
