package seltevo.billing.module.contract.directory;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.util.*;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.common.XMLUtils;

import seltevo.billing.ClientRobot;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.tree.InfoTreeNode;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.contract.object.*;
import seltevo.billing.server.TestServer;

/**
 * The contract directories, opened from the menu of the running client and edited through
 * the toolbar commands each panel takes in actionPerformed.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class DirectoryJobsTest
	extends ClientJobs
{
	private static DirectoryEditor editor;

	@BeforeClass
	public static void start()
		throws Exception
	{
		login();
		menu( "Справочники договоров" );
		editor = tab( DirectoryEditor.class );
	}












	/** A city is made, then a street in it with its postcode and a quarter, in their directories. */
	@Test
	public void t01_addressDirectory()
		throws Exception
	{
		addNames( "Города", "Город-1" );
		for( String[] entry : new String[][] { { "Улицы", "Ленина" }, { "Кварталы", "Квартал-1" } } )
		{
			AreaNamesEditor panel = open( editor, entry[0], AreaNamesEditor.class );
			act( panel, "newItem" );
			edt( () -> {
				inherited( panel, AreaNamesEditor.class, "title", JTextField.class ).setText( entry[1] );
				inherited( panel, AreaNamesEditor.class, "index", JTextField.class ).setText( "450000" );
			} );
			press( panel, "ok" );
		}
		assertEquals( "Ленина|450000|Квартал-1", db( "SELECT s.title, s.p_index, q.title FROM address_city c"
			+ " JOIN address_street s ON s.cityid=c.id JOIN address_quarter q ON q.cityid=c.id WHERE c.title='Город-1'" ) );
	}

	/** Areas of a city are added, renamed and deleted; one used by a house is refused. */
	@Test
	public void t02_areas()
		throws Exception
	{
		AreaNamesEditor areas = open( editor, "Районы", AreaNamesEditor.class );
		JTextField title = field( areas, "title" );
		for( String name : new String[] { "Центр", "Север" } )
		{
			act( areas, "newItem" );
			edt( () -> title.setText( name ) );
			press( areas, "ok" );
		}
		assertEquals( "Север|Город-1;Центр|Город-1", db( "SELECT a.title, c.title FROM address_area a JOIN address_city c ON c.id=a.cityid ORDER BY 1" ) );

		BGTable table = field( areas, "table" );
		select( table, "Район", "Север" );
		act( areas, "editItem" );
		edt( () -> title.setText( "Север-2" ) );
		press( areas, "ok" );
		assertEquals( "1", db( "SELECT count(*) FROM address_area WHERE title='Север-2'" ) );

		act( areas, "newItem" );
		press( areas, "ok" );
		expectError( "Введите наименование" );

		db( "INSERT INTO address_house (areaid) SELECT id FROM address_area WHERE title='Центр'" );
		for( String name : new String[] { "Центр", "Север-2" } )
		{
			select( table, "Район", name );
			later( areas, "deleteItem" );
			answer( name, JOptionPane.YES_OPTION );
			idle();
		}
		expectError( "Удаление не возможно, есть дома" );
		assertEquals( "Центр", db( "SELECT title FROM address_area" ) );
	}

	/** Two contract groups renamed and switched on; adding is refused with the panel's message; a group is taken off contracts. */
	@Test
	public void t05_contractGroups()
		throws Exception
	{
		ContractGroupEditor groups = open( editor, "Группы договоров", ContractGroupEditor.class );
		BGTable table = field( groups, "table" );
		JTextField title = field( groups, "title" );
		for( int row : new int[] { 1, 2 } )
		{
			waitFor( "groups", () -> table.getRowCount() > 2 );
			edt( () -> table.setRowSelectionInterval( row, row ) );
			act( groups, "editItem" );
			edt( () -> {
				title.setText( "Группа " + row );
				ClientRobot.<JRadioButton>field( groups, "jRadioButton1" ).setSelected( true );
			} );
			press( groups, "ok" );
		}
		assertEquals( "1|Группа 1|1;2|Группа 2|1", db( "SELECT id, title, enable FROM contract_group WHERE id IN (1,2)" ) );

		act( groups, "newItem" );
		expectError( "Операция недоступна" );

		db( "INSERT INTO contract (title, gr) VALUES (?, 6)", "Д-1" );
		edt( () -> table.setRowSelectionInterval( 1, 1 ) );
		click( find( table.getPopupMenu(), JMenuItem.class, i -> "Удалить у договоров".equals( i.getText() ) ) );
		answer( "Удалить?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "0", db( "SELECT count(*) FROM contract WHERE gr & 2" ) );
	}

	/** Two contract parameters added, one renamed, moved up and deleted; a missing title is refused. */
	@Test
	public void t06_contractParameters()
		throws Exception
	{
		ContractParametersEditor parameters = open( editor, "Параметры договоров", ContractParametersEditor.class );
		JComboBox<?> type = field( parameters, "typeParameter" );
		JTextField title = field( parameters, "title" );
		for( String name : new String[] { "Паспорт", "Категория" } )
		{
			act( parameters, "newItem" );
			edt( () -> {
				type.setSelectedIndex( name.equals( "Паспорт" ) ? 1 : 7 );
				title.setText( name );
			} );
			press( parameters, "ok" );
		}
		act( parameters, "newItem" );
		edt( () -> type.setSelectedIndex( 1 ) );
		press( parameters, "ok" );
		expectError( "Введите наименование" );

		BGTable table = field( parameters, "table" );
		select( table, "title", "Паспорт" );
		act( parameters, "editItem" );
		edt( () -> title.setText( "Паспорт РФ" ) );
		press( parameters, "ok" );
		select( table, "title", "Категория" );
		press( field( parameters, "upButton" ), null );
		assertEquals( "Категория|7;Паспорт РФ|1", db( "SELECT title, pt FROM contract_parameters_pref ORDER BY sort" ) );

		select( table, "title", "Паспорт РФ" );
		later( parameters, "deleteItem" );
		answer( "Паспорт РФ", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Категория", db( "SELECT title FROM contract_parameters_pref" ) );
	}

	/** Parameter groups made with their parameters, renamed and deleted, in both group editors. */
	@Test
	public void t07_parameterGroups()
		throws Exception
	{
		ContractParameterGroupEditor groups = open( editor, "Группы параметров договоров", ContractParameterGroupEditor.class );
		BGTextField name = field( groups, "groupName" );
		BGTable links = field( groups, "linkTable" );
		for( String title : new String[] { "Основные", "Прочие" } )
		{
			act( groups, "newItem" );
			edt( () -> {
				name.setText( title );
				links.getModel().setValueAt( title.equals( "Основные" ), 0, 1 );
			} );
			press( field( groups, "editorPanel" ), "ok" );
		}
		assertEquals( "Основные|Категория;Прочие|null", db( "SELECT n.title, p.title FROM contract_parameter_group_name n"
			+ " LEFT JOIN contract_parameter_group g ON g.gid=n.id LEFT JOIN contract_parameters_pref p ON p.id=g.pid ORDER BY 1" ) );

		BGTable table = field( groups, "groupTable" );
		select( table, "f1", "Прочие" );
		edt( () -> mouseClick( table, 1 ) );
		waitFor( "group loaded", () -> "Прочие".equals( name.getText() ) );
		later( groups, "deleteItem" );
		answer( "удалить группу", JOptionPane.OK_OPTION );
		idle();

		SimpleEditor names = open( editor, "Названия групп параметров", ParGroupNamesEditor.class );
		JList<?> list = inherited( names, SimpleEditor.class, "valueList", JList.class );
		BGControlPanelStringInput input = inherited( names, SimpleEditor.class, "editor", BGControlPanelStringInput.class );
		act( names, "newItem" );
		edt( () -> input.setValue( "Третья" ) );
		press( input, "Ок" );
		pick( list, "Основные" );
		act( names, "editItem" );
		edt( () -> input.setValue( "Главные" ) );
		press( input, "Ок" );
		act( names, "newItem" );
		press( input, "Ок" );
		expectError( "Введите наименование" );
		pick( list, "Третья" );
		later( names, "deleteItem" );
		answer( "Третья", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Главные", db( "SELECT title FROM contract_parameter_group_name" ) );
		// the contract window's parameter panel offers the group and shows the parameter
		String card = XMLUtils.serializeXML( TestServer.request( "admin", "admin", "contract", "ContractParameters",
			"cid", db( "SELECT min(id) FROM contract" ), "list", "1" ), "UTF-8" ).toString();
		assertTrue( card, card.contains( "Главные" ) && card.contains( "Категория" ) );
	}

	/** Values of the list parameter added, renamed and deleted; an empty value is refused. */
	@Test
	public void t08_listValues()
		throws Exception
	{
		ListParamsEditor lists = open( editor, "Значения списков", ListParamsEditor.class );
		JList<?> params = field( lists, "params_List" );
		waitFor( "list parameter", () -> params.getModel().getSize() == 1 );
		edt( () -> {
			params.setSelectedIndex( 0 );
			mouseClick( params, 2 );
		} );
		ListParamValuesEditor values = field( lists, "editor_P" );
		JList<?> list = field( values, "valueList" );
		BGControlPanelStringInput input = field( values, "editor" );
		for( String title : new String[] { "Первая", "Вторая" } )
		{
			press( values, "newItem" );
			edt( () -> input.setValue( title ) );
			press( input, "Ок" );
		}
		pick( list, "Первая" );
		press( values, "editItem" );
		edt( () -> input.setValue( "Высшая" ) );
		press( input, "Ок" );
		press( values, "newItem" );
		press( input, "Ок" );
		expectError( "Введите строку" );
		pick( list, "Вторая" );
		click( button( values, "deleteItem" ) );
		answer( "Удалить значение?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Высшая", db( "SELECT title FROM contract_parameter_type_7_values" ) );
	}

	private static seltevo.billing.module.contract.object.DirectoryEditor objects;

	/** The object directory tab, opened from its menu item by the first object job. */
	static <T extends BGPanel> T openObjects( String title, Class<T> type )
		throws Exception
	{
		if( objects == null )
		{
			menu( "Справочники объектов" );
			objects = tab( seltevo.billing.module.contract.object.DirectoryEditor.class );
		}
		T panel = open( objects, title, type );
		edt( () -> panel.setData() );
		return panel;
	}

	/** Object types added, renamed and deleted; a type without a title is refused. */
	@Test
	public void t09_objectTypes()
		throws Exception
	{
		ObjectTypeDirectory types = openObjects( "Типы объектов", ObjectTypeDirectory.class );
		JPanel form = field( types, "editor" );
		BGTextField title = field( types, "title_TF" );
		for( String name : new String[] { "Роутер", "Кабель" } )
		{
			act( types, "newItem" );
			edt( () -> title.setText( name ) );
			press( form, "ok" );
		}
		BGTable table = field( types, "table" );
		select( table, "title", "Кабель" );
		act( types, "editItem" );
		edt( () -> title.setText( "Кабель UTP" ) );
		press( form, "ok" );
		act( types, "newItem" );
		press( form, "ok" );
		expectError( "Введите название!" );
		select( table, "title", "Роутер" );
		later( types, "deleteItem" );
		answer( "Удалить тип?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Кабель UTP", db( "SELECT title FROM object_type" ) );
	}

	/** Object parameters added, renamed and deleted; a parameter without a title is refused. */
	@Test
	public void t10_objectParams()
		throws Exception
	{
		ObjectParamDirectory params = openObjects( "Параметры объектов", ObjectParamDirectory.class );
		BGTextField title = field( params, "title_TF" );
		JComboBox<?> type = field( params, "type_CB" );
		for( String name : new String[] { "Длина", "Цвет", "Вес" } )
		{
			act( params, "newItem" );
			edt( () -> {
				title.setText( name );
				type.setSelectedIndex( name.equals( "Цвет" ) ? 1 : 0 );
			} );
			press( params, "ok" );
		}
		BGTable table = field( params, "table" );
		select( table, "title", "Длина" );
		act( params, "editItem" );
		edt( () -> title.setText( "Длина, м" ) );
		press( params, "ok" );
		act( params, "newItem" );
		press( params, "ok" );
		expectError( "Введите название!" );
		select( table, "title", "Вес" );
		later( params, "deleteItem" );
		answer( "Удалить параметр?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Длина, м|1;Цвет|2", db( "SELECT title, type FROM object_param ORDER BY 1" ) );
	}

	/** Both parameters bound to the type, one moved up and one unbound; binding nothing is refused. */
	@Test
	public void t11_typeParams()
		throws Exception
	{
		ObjectTypeParamDirectory binds = openObjects( "Параметры типов объектов", ObjectTypeParamDirectory.class );
		JList<?> types = field( binds, "typeList" );
		JComboBox<?> param = field( binds, "paramSelect_CB" );
		pick( types, "Кабель UTP" );
		edt( () -> types.dispatchEvent( new java.awt.event.MouseEvent( types, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false ) ) );
		for( String name : new String[] { "Длина, м", "Цвет", null } )
		{
			press( binds, "newItem" );
			edt( () -> {
				for( int i = 0; i < param.getItemCount(); i++ )
				{
					if( param.getItemAt( i ).toString().equals( name ) )
					{
						param.setSelectedIndex( i );
					}
				}
				if( name == null )
				{
					param.setSelectedIndex( -1 );
				}
			} );
			press( binds, "ok" );
		}
		expectError( "Выберите параметр!" );
		BGTable table = field( binds, "paramTable" );
		select( table, "param", "Цвет" );
		press( binds, "upItem" );
		assertEquals( "Цвет;Длина, м", db( "SELECT p.title FROM object_type_param t JOIN object_param p ON p.id=t.param_id ORDER BY t.pos" ) );
		select( table, "param", "Длина, м" );
		click( button( binds, "deleteItem" ) );
		answer( "", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Цвет", db( "SELECT p.title FROM object_type_param t JOIN object_param p ON p.id=t.param_id" ) );
	}

	/** Values of the object list parameter added, renamed and deleted; an empty value is refused. */
	@Test
	public void t12_objectListValues()
		throws Exception
	{
		seltevo.billing.module.contract.object.ListValueDirectory values = openObjects( "Значения списков", seltevo.billing.module.contract.object.ListValueDirectory.class );
		JList<?> params = field( values, "paramList" );
		JList<?> list = field( values, "valuesList" );
		BGTextField title = field( values, "valueTitle_TF" );
		pick( params, "Цвет" );
		edt( () -> params.dispatchEvent( new java.awt.event.MouseEvent( params, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false ) ) );
		for( String name : new String[] { "Красный", "Синий", " " } )
		{
			act( values, "newItem" );
			edt( () -> title.setText( name ) );
			press( values, "ok" );
		}
		expectError( "Введите значение!" );
		pick( list, "Красный" );
		act( values, "editItem" );
		edt( () -> title.setText( "Алый" ) );
		press( values, "ok" );
		pick( list, "Синий" );
		later( values, "deleteItem" );
		answer( "Удалить значение?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Алый", db( "SELECT title FROM object_param_list_value" ) );
	}



	static void selectNode( JTreeTable tree, String title )
		throws Exception
	{
		waitFor( "node " + title, () -> {
			for( int i = 0; i < tree.getTree().getRowCount(); i++ )
			{
				TreePath path = tree.getTree().getPathForRow( i );
				if( title.equals( ((InfoTreeNode)path.getLastPathComponent()).title ) )
				{
					tree.getTree().setSelectionPath( path );
					return true;
				}
			}
			return false;
		} );
	}

	/** The house form offers the city's areas and streets from the server and looks up the street's index; a house number is required. */
	@Test
	public void t03_houses()
		throws Exception
	{
		HouseEditor house = onEdt( () -> {
			HouseEditor panel = new HouseEditor();
			panel.init( seltevo.billing.ShellFrame.getFrame(), "contract", 0 );
			Request request = new Request();
			request.setModule( "admin" );
			request.setAction( "GetAddressInfo" );
			panel.setAddressMap( panel.getDocument( request ) );
			return panel;
		} );
		edt( () -> {
			house.city.setSelectedIndex( 1 );
			house.street.setSelectedIndex( 0 );
		} );
		List<String> shown = onEdt( () -> Arrays.asList( house.city.getSelectedItem() + "", house.area.getItemAt( 1 ) + "",
			house.street.getSelectedItem() + "", house.box_index.getText(), house.checkAddress() + "" ) );
		assertEquals( Arrays.asList( "Город-1", "Центр", "Ленина", "450000", "false" ), shown );
		expectError( "Не введено обязательное поле:  дом" );
	}

	/** Payment types: a group and an element made, the element renamed, moved into the group and deleted. */
	@Test
	public void t04_treeDirectory()
		throws Exception
	{
		PaymentTypesEditor types = open( editor, "Типы платежей", PaymentTypesEditor.class );
		JTreeTable tree = inherited( types, TreeTypesEditor.class, "infoTree", JTreeTable.class );
		JTextField title = inherited( types, TreeTypesEditor.class, "title", JTextField.class );
		for( String name : new String[] { "Банк", "Касса" } )
		{
			selectNode( tree, "Все группы" );
			act( types, "newItem" );
			edt( () -> {
				title.setText( name );
				selectRadio( types, name.equals( "Банк" ) ? "rbGroup" : "rbElGroup" );
			} );
			press( types, "ok" );
		}
		selectNode( tree, "Касса" );
		act( types, "editItem" );
		edt( () -> title.setText( "Касса 1" ) );
		press( types, "ok" );
		selectNode( tree, "Касса 1" );
		popupItem( tree, "Вырезать" ).doClick( 0 );
		selectNode( tree, "Банк" );
		click( popupItem( tree, "Вставить" ) );
		idle();
		assertEquals( "Банк|1|0;Касса 1|0|Банк", db( "SELECT a.title, a.type, IFNULL(b.title, a.up) FROM contract_payment_types a LEFT JOIN contract_payment_types b ON b.id=a.up ORDER BY 1" ) );

		selectNode( tree, "Банк" );
		act( types, "deleteItem" );
		expectError( "Удаление невозможно" );
		selectNode( tree, "Касса 1" );
		later( types, "deleteItem" );
		answer( "Касса 1", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Банк", db( "SELECT title FROM contract_payment_types" ) );
	}

	private static void selectRadio( BGPanel panel, String radio )
	{
		inherited( panel, TreeTypesEditor.class, radio, JRadioButton.class ).setSelected( true );
	}

}
