package seltevo.billing.module.tariff;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Component;
import java.nio.file.Files;
import java.util.*;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigCostMap;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPlanGroupEditor;
import ru.seltevo.bgbilling.kernel.tariff.option.client.TariffOptionActivateModesEditor;
import ru.seltevo.bgbilling.kernel.tariff.option.client.TariffOptionEditor;

import seltevo.billing.ClientRobot;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.services.ServiceConfig;
import seltevo.billing.module.services.ServiceModuleDirectories;
import seltevo.billing.module.tariff.directory.TimeTypesEditor;
import seltevo.billing.module.tariff.util.TimeLimits;
import seltevo.billing.module.tariff.voice.ServiceConfigDirectories;
import seltevo.billing.module.tariff.voice.ServiceConfigZone;
import seltevo.billing.module.tariff.voice.ServiceConfigZoneMap;
import seltevo.billing.module.tariff.voice.table.ZoneNode;
import seltevo.billing.server.TestServer;

/**
 * Tariff plans, their trees, groups, options, time types and maps, run from the running
 * client's menu or the module configuration tab that holds them.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TariffJobsTest
	extends ClientJobs
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		TestServer.start();
		// an instance of the voice module, whose configuration tab holds t05_zoneMaps and t06_costMaps
		db( "INSERT INTO module (title, name) VALUES ('Телефония', 'voice')" );
		login();
	}

	private static ServiceConfig voice;

	/** The sub-tab panel with this index of the voice module's configuration tab, opened from the module menu. */
	static <T> T voiceTab( int index, Class<T> type )
		throws Exception
	{
		if( voice == null )
		{
			menu( "1. Телефония" );
			voice = tab( ServiceConfig.class );
		}
		JTabbedPane tabs = field( voice, "tabPane" );
		edt( () -> {
			seltevo.billing.ShellFrame.getFrame().getTabbedPane().setSelectedComponent( voice );
			tabs.setSelectedIndex( index );
		} );
		idle();
		return type.cast( ((ServiceConfig.ServiceConfigPane)tabs.getComponentAt( index )).get() );
	}




	/** Two plans made and set up, one copied and one deleted; deleting with none chosen gives the panel's message. */
	@Test
	public void t01_tariffPlans()
		throws Exception
	{
		menu( "Тарифные планы" );
		NewTariffPlanEditor plans = tab( NewTariffPlanEditor.class );
		JList<?> list = field( plans, "tariffList" );
		JTextField title = field( plans, "tariffPlanTitle" );
		for( String name : new String[] { "Домашний", "Офис" } )
		{
			act( plans, "newItem" );
			pick( list, "New tariff plan" );
			edt( () -> {
				title.setText( name );
				ClientRobot.<JCheckBox>field( plans, "isUsedCheckBox" ).setSelected( true );
				ClientRobot.<JButton>field( plans, name.equals( "Домашний" ) ? "physButton" : "urButton" ).doClick( 0 );
			} );
			click( find( plans, JButton.class, b -> "Применить".equals( b.getText() ) ) );
			idle();
		}
		assertEquals( "Домашний|1|1;Офис|1|2", db( "SELECT title, actual, face FROM tariff_plan ORDER BY id" ) );

		pick( list, "Офис" );
		SwingUtilities.invokeLater( plans::copyItem );
		answer( "Скопировать тариф?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "2", db( "SELECT count(*) FROM tariff_plan WHERE title LIKE '%Офис%'" ) );
		pick( list, "Домашний" );
		later( plans, "deleteItem" );
		answer( "Домашний", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "0", db( "SELECT count(*) FROM tariff_plan WHERE title='Домашний'" ) );
		edt( () -> list.clearSelection() );
		later( plans, "deleteItem" );
		expectError( "Выберите план для удаления!" );
	}

	/** Two tariff groups with a plan each (the second gets one more position, deleted again), one renamed after reading it back and one deleted. */
	@Test
	public void t02_tariffGroups()
		throws Exception
	{
		List<Throwable> thrown = Collections.synchronizedList( new ArrayList<Throwable>() );
		Thread.setDefaultUncaughtExceptionHandler( ( t, e ) -> thrown.add( e ) );
		menu( "Группы тарифов" );
		TariffPlanGroupEditor groups = tab( TariffPlanGroupEditor.class );
		JPanel position = field( groups, "editPositionPanel" );
		BGTextField title = field( groups, "title_TF" );
		BGComboBox plan = field( groups, "tariffComboBox" );
		JTable table = field( groups, "tariffPlansTable" );
		AbstractButton save = find( groups, AbstractButton.class, b -> "ok".equals( b.getActionCommand() ) && !SwingUtilities.isDescendingFrom( b, position ) );
		for( String name : new String[] { "Базовые", "Прочие" } )
		{
			act( groups, "newItem" );
			press( groups, "newItem" );
			edt( () -> {
				title.setText( name );
				plan.setSelectedIndex( name.equals( "Базовые" ) ? 0 : 1 );
			} );
			press( position, "ok" );
			if( name.equals( "Прочие" ) )
			{
				press( groups, "newItem" );
				edt( () -> plan.setSelectedIndex( 0 ) );
				press( position, "ok" );
				assertEquals( 2, table.getRowCount() );
				edt( () -> table.setRowSelectionInterval( 1, 1 ) );
				click( button( groups, "deleteItem" ) );
				answer( "Удалить позицию?", JOptionPane.YES_OPTION );
				idle();
				assertEquals( 1, table.getRowCount() );
			}
			press( save, null );
		}
		String plans = "SELECT g.title, p.title FROM tariff_group g JOIN tariff_plan p ON g.tariff_list LIKE CONCAT(p.id, ':%') ORDER BY 1";
		assertEquals( "Базовые|" + plan.getItemAt( 0 ) + ";Прочие|" + plan.getItemAt( 1 ), db( plans ) );

		JList<?> list = field( groups, "groupList" );
		pick( list, "Базовые" );
		act( groups, "editItem" );
		assertEquals( "Базовые", title.getText() );
		edt( () -> title.setText( "Основные" ) );
		press( save, null );
		pick( list, "Прочие" );
		later( groups, "deleteItem" );
		answer( "Удалить группу тарифов 'Прочие'?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Основные|" + plan.getItemAt( 0 ), db( plans ) );
		Thread.setDefaultUncaughtExceptionHandler( null );
		assertEquals( "exceptions of the panel", "[]", thrown.toString() );
	}

	/** Two tariff options saved with a plan and an activation mode, read back (the mode's values under their headers), renamed and one deleted; a mode without a charge type is refused. */
	@Test
	public void t03_tariffOptions()
		throws Exception
	{
		menu( "Тарифные опции" );
		TariffOptionEditor options = tab( TariffOptionEditor.class );
		BGTextField title = field( options, "titleTF" );
		BGControlPanelListSelect plans = field( options, "tariffPlans" );
		TariffOptionActivateModesEditor modes = field( options, "activateModes" );
		AbstractButton save = find( options, AbstractButton.class, b -> "ok".equals( b.getActionCommand() ) && !SwingUtilities.isDescendingFrom( b, modes ) );
		String plan = db( "SELECT min(id) FROM tariff_plan" );
		for( String name : new String[] { "Антивирус", "ТВ" } )
		{
			act( options, "newItem" );
			edt( () -> {
				title.setText( name );
				plans.setListValues( plan );
			} );
			press( modes, "new" );
			press( modes, "ok" );
			if( name.equals( "Антивирус" ) )
			{
				expectError( "Выберите тип расхода!" );
				db( "INSERT INTO contract_charge_types (title, flag) VALUES ('Опции', 1)" );
				press( modes, "new" );
				press( modes, "ok" );
			}
			press( save, null );
		}
		JList<?> list = field( options, "optionList" );
		pick( list, "ТВ" );
		act( options, "editItem" );
		assertEquals( Arrays.asList( "ТВ", plan, 1 ), onEdt( () -> Arrays.asList( title.getText(), plans.getListValues(), modes.getData().split( "\\n" ).length ) ) );
		JTable table = field( modes, "table" );
		assertEquals( "[Период=" + new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) + "-, Активация=1 x час, Стоимость=0.00]", onEdt( () -> {
			List<String> cells = new ArrayList<String>();
			for( int i = 0; i < table.getColumnCount(); i++ )
			{
				cells.add( table.getColumnName( i ) + "=" + table.getValueAt( 0, i ) );
			}
			return cells.stream().filter( c -> c.matches( "(Период|Активация|Стоимость)=.*" ) ).toList().toString();
		} ) );
		edt( () -> title.setText( "ТВ+" ) );
		press( save, null );
		pick( list, "Антивирус" );
		later( options, "deleteItem" );
		answer( "Удалить опцию?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "ТВ+", db( "SELECT title FROM tariff_option" ) );
	}

	/** Two time types with a period each, read back, renamed and one deleted; a type without a title is refused. */
	@Test
	public void t04_timeTypes()
		throws Exception
	{
		menu( "Справочники договоров" );
		TimeTypesEditor types = open( tab( seltevo.billing.module.contract.directory.DirectoryEditor.class ), "Типы времени", TimeTypesEditor.class );
		JPanel form = field( types, "editor" );
		BGTextField title = field( types, "titleTf" );
		AbstractButton save = find( form, AbstractButton.class, b -> "ok".equals( b.getActionCommand() ) && !(b.getParent().getParent() instanceof TimeLimits) );
		for( String name : new String[] { "Будни", "Выходные", " " } )
		{
			act( types, "newItem" );
			press( form, "newItem" );
			TimeLimits period = find( form, TimeLimits.class, Component::isShowing );
			edt( () -> {
				title.setText( name );
				inherited( period, TimeLimits.class, "_dayOfWeek", JTextField.class ).setText( name.equals( "Будни" ) ? "1-5" : "6-7" );
			} );
			press( period, "ok" );
			press( save, null );
		}
		expectError( "Введите название" );
		assertEquals( "Будни|62;Выходные|192", db( "SELECT title, SUBSTRING_INDEX(data, '_', -1) FROM time_type ORDER BY 1" ) );

		JList<?> list = field( types, "typeList" );
		pick( list, "Будни" );
		act( types, "editItem" );
		assertEquals( 1, ClientRobot.<DefaultListModel<?>>field( types, "periodListModel" ).getSize() );
		edt( () -> title.setText( "Рабочие дни" ) );
		press( save, null );
		pick( list, "Выходные" );
		later( types, "deleteItem" );
		answer( "Удалить тип времени?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Рабочие дни", db( "SELECT title FROM time_type" ) );
	}

	/** Zone maps of the voice module added, renamed and deleted; a code of a map gets a zone and loses it; a zone 0 is refused. */
	@Test
	public void t05_zoneMaps()
		throws Exception
	{
		db( "INSERT INTO voice_code (mid, code) SELECT id, '7495' FROM module" );
		ServiceConfigZoneMap maps = voiceTab( 0, ServiceConfigZoneMap.class );
		JPanel form = field( maps, "edit" );
		BGTextField title = field( maps, "title" );
		for( String name : new String[] { "Город", "Межгород", "" } )
		{
			act( maps, "newItem" );
			edt( () -> title.setText( name ) );
			press( form, "ok" );
		}
		expectError( "Не указано название карты." );
		press( form, "cancel" );
		BGTable table = field( maps, "table" );
		select( table, "title", "Межгород" );
		act( maps, "editItem" );
		edt( () -> title.setText( "Межгород 2" ) );
		press( form, "ok" );
		select( table, "title", "Межгород 2" );
		later( maps, "deleteItem" );
		answer( "Удалить карту?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Город", db( "SELECT title FROM voice_zone_map" ) );

		select( table, "title", "Город" );
		edt( () -> mouseClick( table, 2 ) );
		ServiceConfigZone zone = field( maps, "zone" );
		JTreeTable tree = field( zone, "tree" );
		IntTextField number = field( zone, "zoneField" );
		waitFor( "code 7495", () -> {
			for( int i = 0; i < tree.getTree().getRowCount(); i++ )
			{
				tree.getTree().expandRow( i );
			}
			tree.getTree().setSelectionRow( tree.getTree().getRowCount() - 1 );
			return "7495".equals( ((ZoneNode)tree.getTree().getSelectionPath().getLastPathComponent()).code );
		} );
		for( String value : new String[] { "0", "2" } )
		{
			act( maps, "editItem" );
			edt( () -> number.setText( value ) );
			press( field( zone, "editor" ), "ok" );
		}
		expectError( "Укажите номер зоны больше нуля!" );
		assertEquals( "7495|2", db( "SELECT code, zone FROM voice_zone_map_item" ) );
		later( maps, "deleteItem" );
		answer( "Удалить зону кода 7495?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "", db( "SELECT code FROM voice_zone_map_item" ) );
	}

	/** Call cost maps of the voice module added, renamed and deleted, a price set and deleted in a map's tree; a map without a title is refused. */
	@Test
	public void t06_costMaps()
		throws Exception
	{
		ServiceConfigCostMap costs = voiceTab( 2, ServiceConfigCostMap.class );
		JComponent form = field( costs, "form" );
		BGTextField title = field( form, "title" );
		BGUTable table = find( (JComponent)field( costs, "table" ), BGUTable.class, null );
		for( String name : new String[] { "Мобильные", "Городские", " " } )
		{
			act( voice, "newItem" );
			edt( () -> title.setText( name ) );
			press( costs, "ok" );
		}
		expectError( "Введите название" );
		press( costs, "close" );
		selectRow( table, "Городские" );
		act( voice, "editItem" );
		edt( () -> title.setText( "Городские 2" ) );
		press( costs, "ok" );
		selectRow( table, "Городские 2" );
		later( voice, "deleteItem" );
		answer( "Удалить карту цен?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Мобильные", db( "SELECT title FROM phone_cost_map" ) );

		selectRow( table, "Мобильные" );
		edt( () -> mouseClick( table, 2 ) );
		idle();
		act( voice, "newItem" );
		JComponent item = find( costs, JComponent.class, c -> "itemEdiitor".equals( c.getName() ) );
		edt( () -> {
			ClientRobot.<BGTextField>field( item, "code" ).setText( "79" );
			ClientRobot.<BGTextField>field( item, "cost" ).setText( "1.5" );
		} );
		press( costs, "ok" );
		assertEquals( "79|1.50000", db( "SELECT code, cost FROM phone_cost_map_item" ) );
		later( voice, "deleteItem" );
		answer( "Удалить цену?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "", db( "SELECT code FROM phone_cost_map_item" ) );
	}

	static void selectRow( JTable table, String text )
		throws Exception
	{
		waitFor( text, () -> {
			for( int i = 0; i < table.getRowCount(); i++ )
			{
				for( int j = 0; j < table.getColumnCount(); j++ )
				{
					if( text.equals( String.valueOf( table.getValueAt( i, j ) ) ) )
					{
						table.setRowSelectionInterval( i, i );
						return true;
					}
				}
			}
			return false;
		} );
	}

	private static JTree tariffTree;

	/** The tariff tree node whose view reads text, below the plan's tree root. */
	static TariffTreeNode node( String text )
		throws Exception
	{
		return waitFor( "node " + text, () -> {
			Enumeration<?> all = ((DefaultMutableTreeNode)tariffTree.getModel().getRoot()).depthFirstEnumeration();
			while( all.hasMoreElements() )
			{
				Object object = ((DefaultMutableTreeNode)all.nextElement()).getUserObject();
				if( object instanceof TariffTreeNode && ((TariffTreeNode)object).getView() instanceof JLabel
					&& ((JLabel)((TariffTreeNode)object).getView()).getText().contains( text ) )
				{
					((TariffTreeNode)object).loadChilds();
					return (TariffTreeNode)object;
				}
			}
			return null;
		} );
	}

	/** Runs the item of the node's right-click menu with this text, the node selected as the click selects it. */
	static void nodeMenu( TariffTreeNode node, String item )
		throws Exception
	{
		edt( () -> tariffTree.setSelectionPath( new TreePath( ((DefaultMutableTreeNode)node.getViewableTreeNode()).getPath() ) ) );
		click( find( node.getRightClickMenu(), JMenuItem.class, i -> item.equals( i.getText() ) ) );
	}

	/** Right-clicks the node where the tree draws it (a new catalog has no title, only its icon) and waits for its menu. */
	static void rightClick( TariffTreeNode node )
		throws Exception
	{
		edt( () -> {
			TreePath path = new TreePath( ((DefaultMutableTreeNode)node.getViewableTreeNode()).getPath() );
			tariffTree.makeVisible( path );
			java.awt.Rectangle r = tariffTree.getPathBounds( path );
			tariffTree.dispatchEvent( new java.awt.event.MouseEvent( tariffTree, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.BUTTON3_DOWN_MASK,
				r.x + r.width / 2, r.y + r.height / 2, 1, true, java.awt.event.MouseEvent.BUTTON3 ) );
		} );
		waitFor( "menu of the node", () -> node.getRightClickMenu().isShowing() );
		edt( () -> node.getRightClickMenu().setVisible( false ) );
	}

	/** Opens the node's editor from its menu, lets edit fill it and saves it. */
	static void editNode( TariffTreeNode node, java.util.function.Consumer<JComponent> edit )
		throws Exception
	{
		nodeMenu( node, "Редактировать" );
		idle();
		JComponent editor = (JComponent)node.getEditor();
		edt( () -> {
			edit.accept( editor );
			find( editor, JButton.class, b -> "Сохранить".equals( b.getToolTipText() ) ).doClick( 0 );
		} );
		idle();
	}

	/** After the options and maps its nodes use: the voice subtree of a plan built of several node kinds, edited, moved and cut down. */
	@Test
	public void t07_tariffTree()
		throws Exception
	{
		menu( "Тарифные планы" );
		NewTariffPlanEditor plans = tab( NewTariffPlanEditor.class );
		pick( field( plans, "tariffList" ), "Офис" );
		edt( () -> {
			JTabbedPane pages = find( plans, JTabbedPane.class, p -> p.indexOfTab( "Дерево" ) >= 0 );
			pages.setSelectedIndex( pages.indexOfTab( "Дерево" ) );
		} );
		tariffTree = waitFor( "tariff tree", () -> find( plans, JTree.class, JTree::isShowing ) );
		AbstractButton create = find( plans, AbstractButton.class, b -> "Создать поддерево".equals( b.getToolTipText() ) );
		JComboBox<?> module = find( create.getParent(), JComboBox.class, null );
		edt( () -> module.setSelectedIndex( -1 ) );
		click( create );
		answer( "Создать новое поддерево", JOptionPane.YES_OPTION );
		expectError( "Не выбран модуль!" );
		edt( () -> module.setSelectedIndex( 0 ) );
		assertEquals( "Телефония", String.valueOf( module.getSelectedItem() ) );
		click( create );
		answer( "Создать новое поддерево", JOptionPane.YES_OPTION );
		idle();

		TariffTreeNode root = node( "Телефония" );
		for( String kind : new String[] { "Каталог", "Тарифные опции" } )
		{
			nodeMenu( root, kind );
			idle();
		}
		rightClick( root.getChilds().get( 0 ) );
		editNode( root.getChilds().get( 0 ), e -> find( e, JTextField.class, null ).setText( "Мобильные звонки" ) );
		nodeMenu( node( "Мобильные звонки" ), "Карта цен" );
		idle();
		TariffTreeNode map = node( "Мобильные звонки" ).getChilds().get( 0 );
		editNode( map, e -> find( e, JComboBox.class, null ).setSelectedIndex( 0 ) );
		nodeMenu( node( "Тарифные опции" ), "Двинуть вверх" );
		idle();
		String nodes = "SELECT type, data FROM mtree_node WHERE parent_node=(SELECT id FROM mtree_node WHERE parent_node=0) ORDER BY pos";
		assertEquals( "option|;catalog|Мобильные звонки", db( nodes ) );
		assertEquals( "costMapId&" + db( "SELECT id FROM phone_cost_map" ), db( "SELECT data FROM mtree_node WHERE type='cost_map'" ) );

		nodeMenu( node( "Тарифные опции" ), "Удалить" );
		answer( "Удалить узел?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "catalog|Мобильные звонки", db( nodes ) );
	}

	/** The plan's voice subtree written to an XML file, then loaded back in place of its children; no file chosen gives the dialog's message; a file that is no XML leaves the children. */
	@Test
	public void t08_tariffXml()
		throws Exception
	{
		java.io.File file = java.io.File.createTempFile( "tariff", ".xml" );
		java.io.File bad = java.io.File.createTempFile( "tariff", ".xml" );
		Files.writeString( bad.toPath(), "no xml" );
		String all = "SELECT GROUP_CONCAT(CONCAT(type, ':', IFNULL(data, '')) ORDER BY type) FROM mtree_node WHERE parent_node<>0";
		String before = db( all );
		for( String[] step : new String[][] { { "Выгрузить узел", file.getPath() }, { "Загрузить узел", bad.getPath() }, { "Загрузить узел", file.getPath() } } )
		{
			String action = step[0];
			nodeMenu( node( "Телефония" ), "Загрузка/выгрузка XML" );
			XMLTariffLoadDialog dialog = window( XMLTariffLoadDialog.class, null );
			JComponent content = (JComponent)dialog.getContentPane();
			edt( () -> find( content, JRadioButton.class, b -> action.equals( b.getText() ) ).setSelected( true ) );
			if( action.equals( "Выгрузить узел" ) )
			{
				click( button( content, "ok" ) );
				expectError( "Не выбран файл!" );
			}
			edt( () -> ClientRobot.<JTextField>field( field( dialog, "filePanel" ), "path" ).setText( step[1] ) );
			press( content, "ok" );
			if( step[1].equals( bad.getPath() ) )
			{
				expectError( "Ошибка: " );
				assertEquals( before, db( all ) );
			}
		}
		assertTrue( Files.readString( file.toPath(), java.nio.charset.Charset.forName( "windows-1251" ) ).contains( "Мобильные звонки" ) );
		assertEquals( before, db( all ) );
		assertEquals( "2", db( "SELECT count(*) FROM mtree_node WHERE parent_node<>0" ) );
	}

	/** After the options it lists: the tariff options directory of the voice module's configuration tab: two items added, one renamed and found, one deleted. */
	@Test
	public void t09_moduleDirectories()
		throws Exception
	{
		ServiceModuleDirectories dirs = voiceTab( 3, ServiceConfigDirectories.class );
		JComboBox<?> combo = inherited( dirs, ServiceModuleDirectories.class, "directoriesCombo", JComboBox.class );
		JList<?> list = inherited( dirs, ServiceModuleDirectories.class, "dir", JList.class );
		BGControlPanelStringInput input = inherited( dirs, ServiceModuleDirectories.class, "editor", BGControlPanelStringInput.class );
		edt( () -> {
			for( int i = 0; i < combo.getItemCount(); i++ )
			{
				if( "tariff_option".equals( String.valueOf( combo.getItemAt( i ) ) ) )
				{
					combo.setSelectedIndex( i );
				}
			}
		} );
		pick( list, "ТВ+" );
		for( String name : new String[] { "Интернет", "Радио" } )
		{
			act( voice, "newItem" );
			edt( () -> input.setValue( name ) );
			press( input, "Ок" );
		}
		pick( list, "Радио" );
		act( voice, "editItem" );
		edt( () -> input.setValue( "Радио FM" ) );
		press( input, "Ок" );
		edt( () -> {
			list.clearSelection();
			inherited( dirs, ServiceModuleDirectories.class, "findText_TF", JTextField.class ).setText( "fm" );
			inherited( dirs, ServiceModuleDirectories.class, "findButton", JButton.class ).doClick( 0 );
		} );
		assertEquals( "Радио FM", String.valueOf( list.getSelectedValue() ) );
		pick( list, "Интернет" );
		later( voice, "deleteItem" );
		answer( "Удалить элемент?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "Радио FM;ТВ+", db( "SELECT title FROM tariff_option ORDER BY title" ) );
	}
}
