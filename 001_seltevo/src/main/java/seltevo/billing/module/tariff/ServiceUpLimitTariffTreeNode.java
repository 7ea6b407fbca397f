/*
 * Tariff tree node for an upper limit: a quantity, a unit, and a mode that applies "per month"
 * according to the label text. Values are kept in the data map under col, type and mode. init
 * builds the unit list from the configured type's "mode" attribute, and setData then loads the
 * values into the widgets and redraws the label. serializeData writes the widgets back into the
 * map and redraws the label, so the tree always shows the last saved or loaded values.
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

public class ServiceUpLimitTariffTreeNode
		extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "service_up");
	private JLabel _view;
	private BGComboBox _type;
	private JPanel _edit;
	private IntTextField _col;
	/**
	 * Offers only three modes, ids 0 to 2; a stored mode outside this list cannot be matched by
	 * loadData.
	 */
	private BGComboBox mode;
		
	public ServiceUpLimitTariffTreeNode()
	{
		_view = new JLabel();
		_type = new BGComboBox();
		_edit = new JPanel();
		_col = new IntTextField();
		mode = new BGComboBox();
		
		_view.setIcon( icon);
		// This field is ten columns wide, which is wider than the range node's quantity field.
		_col.setColumns( 10);
		
		_edit.add(new JLabel( " до "));
		_edit.add(_col);
		_edit.add( new JLabel( " "));
		_edit.add( _type);
		_edit.add(new JLabel( " за месяц "));
		_edit.add( mode);
		
		mode.addItem( new ComboBoxItem( "0", "безусловно"));
		mode.addItem( new ComboBoxItem( "1", "пропорционально периоду разрешённой услуги"));
		mode.addItem( new ComboBoxItem( "2", "пропорционально периоду действия тарифа"));		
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
		// When col is absent, the field keeps its previous text; type and mode are still passed on
		// to selection.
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
		// The label mirrors the editor's layout, for example " до 500 MB за месяц " followed by
		// the mode caption.
		StringBuffer sb = new StringBuffer();
		sb.append( " до ");
		sb.append( _col.getText());
		sb.append( " ");
		ComboBoxItem item = (ComboBoxItem)_type.getSelectedItem();
		sb.append( item.toString());
		sb.append( " за месяц ");
		item = (ComboBoxItem)mode.getSelectedItem();
		sb.append( item.toString());
		_view.setText( sb.toString());
	}

	@Override
	public void setData(String data)
	{
		// The order matters: the base class has to store the data before loadData can read the
		// map, and updateView reads the widgets that loadData has just set.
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
		String mode = "0";
		// Looks up the type element using the type argument passed to init; when nothing is found,
		// mode stays "0".
		Element ref = config.getTypeElement( type);
		if( ref != null)
		{
			mode = ref.getAttribute( "mode");
		}
		// Config mode "2" hides the byte units and "1" hides the time units. For example, "2"
		// leaves only seconds, minutes and hours, which are ids 4 to 6.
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
