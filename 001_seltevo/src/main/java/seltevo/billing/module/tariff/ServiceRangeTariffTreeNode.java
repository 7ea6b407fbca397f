/*
 * Tariff tree node that edits a quantity, a unit and a charging mode, and keeps them in the node's
 * data map under the keys col, type and mode. init fills the unit list from the "mode" attribute
 * of the configured type element, so a stored type id can only be selected once init has run.
 * setData parses the data into the map, copies the values into the widgets with loadData and then
 * refreshes the tree label. serializeData goes the other way and also refreshes the label.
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

public class ServiceRangeTariffTreeNode
		extends DefaultTariffTreeNode
{
	/**
	 * Shared by all instances; the label keeps this icon, and updateView only ever changes the
	 * label's text.
	 */
	private static Icon icon = ClientUtils.getIcon( "period");
	private JLabel _view;
	private BGComboBox _type;
	/**
	 * The editor widgets are built once in the constructor and reused, so getEditorPanel returns
	 * the same panel on every edit.
	 */
	private JPanel _edit;
	private IntTextField _col;
	private BGComboBox mode;
		
	public ServiceRangeTariffTreeNode()
	{
		_view = new JLabel();
		_type = new BGComboBox();
		_edit = new JPanel();
		_col = new IntTextField();
		mode = new BGComboBox();
		
		_view.setIcon( icon);
		_col.setColumns( 6);
		
		_edit.add( _col);
		_edit.add( new JLabel( " "));
		_edit.add( _type);
		_edit.add( new JLabel( " "));
		_edit.add( mode);
		
		// Mode ids 0 to 3 are what serializeData stores under "mode" and what loadData selects
		// again.
		mode.addItem( new ComboBoxItem( "0", "безусловно"));
		mode.addItem( new ComboBoxItem( "1", "пропорционально периоду разрешённой услуги"));
		mode.addItem( new ComboBoxItem( "2", "пропорционально периоду действия тарифа"));
		mode.addItem( new ComboBoxItem( "3", "пропорционально периоду действия тарифа (с учетом \"приостановлен\" и \"закрыт\")"));
	}
		
	@Override
	protected JPanel getEditorPanel()
	{
		return _edit;
	}

	@Override
	public Component getView()
	{
		return _view;
	}
	
	/**
	 * Загрузка данных тарифной опции
	 */
	@Override
	protected void loadData()
	{
		Map<String, String> data = getDataInHash();
		
		String col = data.get( "col");
		// When the col key is missing, the field keeps its current text.
		if( col != null)
		{
			_col.setText( col);
		}
		
		ClientUtils.setComboBoxSelection( _type, data.get( "type"));
		ClientUtils.setComboBoxSelection( mode, data.get( "mode"));
	}
	
	/**
	 * Сохранение данных тарифной опции
	 */
	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();
		
		data.put( "col", _col.getText());
		data.put( "type", ClientUtils.getIDFromComboBox( _type));
		data.put( "mode", ClientUtils.getIDFromComboBox( mode));
		
		setDataInHash( data);
		updateView();
	}

	private void updateView()
	{
		// Builds the label as quantity, unit caption and mode caption separated by spaces; for
		// example, col 10 with unit MB gives "10 MB " followed by the mode caption.
		StringBuffer sb = new StringBuffer();
		sb.append( _col.getText());
		sb.append( " ");
		ComboBoxItem item = (ComboBoxItem)_type.getSelectedItem();
		sb.append( item.toString());
		sb.append( " ");
		item = (ComboBoxItem)mode.getSelectedItem();
		sb.append( item.toString());
		_view.setText( sb.toString());
	}

	@Override
	public void setData(String data)
	{
		super.setData(data);
		loadData();
		updateView();
	}

	/**
	 * Заполнение списка единиц в зависимости от режима типа в конфигурации
	 */
	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, 
					 TariffTreeNode parent, Map<Integer, List<Element>> childsArray)
	{
		super.init( id, mtree, type, tree, config, parent, childsArray);
		// This local mode hides the mode combo field. It holds the type's config attribute and
		// stays "0" when getTypeElement returns null.
		String mode = "0";
		Element ref = config.getTypeElement( getType());
		if( ref != null)
		{
			mode = ref.getAttribute( "mode");
		}
		// Mode "2" leaves out the byte units and mode "1" leaves out the time units; any other
		// value shows all seven. For example, "1" leaves only ids 0 to 3.
		if( !mode.equals( "2"))
		{
			_type.addItem( new ComboBoxItem( "0", "байт"));
			_type.addItem( new ComboBoxItem( "1", "KB"));
			_type.addItem( new ComboBoxItem( "2", "MB"));
			_type.addItem( new ComboBoxItem( "3", "GB"));
		}
		if( !mode.equals( "1"))
		{
			_type.addItem( new ComboBoxItem( "4", "секунд"));
			_type.addItem( new ComboBoxItem( "5", "минут"));
			_type.addItem( new ComboBoxItem( "6", "часов"));			
		}
	}	
}
