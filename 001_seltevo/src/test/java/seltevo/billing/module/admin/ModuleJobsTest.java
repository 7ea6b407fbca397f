package seltevo.billing.module.admin;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.*;
import java.util.concurrent.Callable;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.client.common.*;
import ru.seltevo.oss.kernel.entity.client.*;
import ru.seltevo.oss.kernel.entity.client.filter.FilterEntityAttrAddressPanel;
import ru.seltevo.bgbilling.kernel.contract.config.client.ContractModuleConfigPanel;
import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfig;
import seltevo.billing.module.services.ServiceConfigModule;
import seltevo.billing.module.services.load.*;
import seltevo.billing.module.admin.plugincfg.*;
import seltevo.billing.server.TestServer;

/**
 * Module jobs (modules, services, configuration, data sources, plugins, licences, entity specifications),
 * run from the client's menu against the test server; one client session, tests in name order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ModuleJobsTest
	extends ClientJobs
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		login();
	}

	static String query( String sql )
		throws Exception
	{
		try( Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery( sql ) )
		{
			StringBuilder result = new StringBuilder();
			while( rs.next() )
			{
				result.append( result.length() > 0 ? ";" : "" ).append( rs.getString( 1 ) );
			}
			return result.toString();
		}
	}

	static void pick( JComboBox<?> combo, String text )
	{
		for( int i = 0; i < combo.getItemCount(); i++ )
		{
			if( String.valueOf( combo.getItemAt( i ) ).equals( text ) )
			{
				combo.setSelectedIndex( i );
			}
		}
	}

	/** Makes an instance of the installed module (by its title) in the panel of "Модули и услуги". */
	static void newModule( EditorModuleAndService panel, String module, String title )
		throws Exception
	{
		EditorModuleAndService.ModuleForm form = find( panel, EditorModuleAndService.ModuleForm.class, null );
		edt( () -> {
			panel.newItem();
			pick( ClientRobot.<JComboBox<?>>field( form, "modules" ), module );
			ClientRobot.<JTextField>field( form, "title" ).setText( title );
			form.performAction( "ok" );
		} );
	}

	/**
	 * Two instances of the load module and one of the voice module (no server part) made,
	 * the voice one and a load one removed; one with a service is kept with the code's message.
	 */
	@Test
	public void t01_modules()
		throws Exception
	{
		menu( "Модули и услуги" );
		EditorModuleAndService panel = field( tab( EditorModuleAndServiceTabPanel.class ), "panel" );
		for( String title : new String[] { "Загрузка 1", "Загрузка 2", "Телефония" } )
		{
			newModule( panel, title.startsWith( "Загрузка" ) ? "Загрузка данных" : title, title );
		}
		assertEquals( "Загрузка 1/load;Загрузка 2/load;Телефония/voice", query( "SELECT CONCAT(title, '/', name) FROM module ORDER BY id" ) );

		SwingUtilities.invokeLater( panel::deleteItem );
		answer( "Телефония", JOptionPane.YES_OPTION );
		waitFor( "voice module deleted", () -> query( "SELECT COUNT(*) FROM module" ).equals( "2" ) );
		edt( () -> ((JTable)find( panel, BGUTable.class, null )).setRowSelectionInterval( 1, 1 ) );
		SwingUtilities.invokeLater( panel::deleteItem );
		answer( "Загрузка 2", JOptionPane.YES_OPTION );
		waitFor( "module deleted", () -> query( "SELECT COUNT(*) FROM module" ).equals( "1" ) );

		EditorModuleAndService.ServiceForm services = find( panel, EditorModuleAndService.ServiceForm.class, null );
		edt( () -> {
			((JTable)find( panel, BGUTable.class, null )).setRowSelectionInterval( 0, 0 );
			services.performAction( "new" );
			ClientRobot.<JTextField>field( services, "title" ).setText( "Трафик" );
			services.performAction( "ok" );
		} );
		assertEquals( "Трафик", query( "SELECT title FROM service" ) );
		SwingUtilities.invokeLater( panel::deleteItem );
		answer( "Загрузка 1", JOptionPane.YES_OPTION );
		waitFor( "message", () -> errors.contains( "Невозможно удалить модуль содержащий услуги." ) );
		errors.clear();
		assertEquals( "1", query( "SELECT COUNT(*) FROM module" ) );
	}

	/** Makes a configuration in the panel, makes it active and opens it again; returns the text it shows. */
	static String saveConfig( ServiceConfigModule panel, String title, String text )
		throws Exception
	{
		BGTable table = waitFor( "config table", () -> find( panel, BGTable.class, null ) );
		int rows = onEdt( table::getRowCount );
		edt( () -> {
			button( panel, "Создать" ).doClick( 0 );
			ClientRobot.<JTextField>field( panel, "configTitle" ).setText( title );
			ClientRobot.<ConfigEditorPane>field( panel, "configData" ).setText( text );
			button( panel, "Сохранить" ).doClick( 0 );
			table.setRowSelectionInterval( rows, rows );
			button( panel, "Установить" ).doClick( 0 );
			table.setRowSelectionInterval( rows, rows );
			button( panel, "Открыть" ).doClick( 0 );
		} );
		return onEdt( () -> ClientRobot.<ConfigEditorPane>field( panel, "configData" ).getText() );
	}

	/** A kernel configuration saved, made active and read back. */
	@Test
	public void t02_kernelConfig()
		throws Exception
	{
		menu( "Конфигурация" );
		String text = saveConfig( tab( ServiceConfigModule.class ), "Ядро", "test.key=1" );
		assertEquals( "Ядро/test.key=1/1", query( "SELECT CONCAT_WS('/', title, config, active) FROM module_config WHERE mid=0" ) );
		assertEquals( "test.key=1\n", text );
	}

	/** The module's menu item opens its configuration tab; a module configuration saved and read back. */
	@Test
	public void t03_moduleConfig()
		throws Exception
	{
		click( waitFor( "module menu item", () -> find( ShellFrame.getFrame().getJMenuBar(), JMenuItem.class, i -> "1. Загрузка 1".equals( i.getText() ) ) ) );
		ServiceConfig tab = tab( ServiceConfig.class );
		ServiceConfigModule panel = waitFor( "config tab", () -> find( tab, ServiceConfigModule.class, null ) );
		assertEquals( "a=b\n", saveConfig( panel, "Загрузка", "a=b" ) );
		assertEquals( "Загрузка/a=b/1", query( "SELECT CONCAT_WS('/', title, config, active) FROM module_config WHERE mid=1" ) );
	}

	/** The services list of a module (its opener is not in the tree): two services added, one deleted. */
	@Test
	public void t04_services()
		throws Exception
	{
		ServicesEditor editor = onEdt( () -> {
			ServicesEditor panel = new ServicesEditor();
			panel.init( ShellFrame.getFrame(), "service", 1 );
			panel.setID( "1" );
			panel.setData();
			return panel;
		} );
		for( String title : new String[] { "Абонплата", "Связь" } )
		{
			edt( () -> {
				editor.newItem();
				editor.title.setText( title );
				button( editor, "ok" ).doClick( 0 );
			} );
		}
		assertEquals( "Абонплата;Связь;Трафик", query( "SELECT title FROM service WHERE mid=1 ORDER BY title" ) );
		edt( () -> editor.services.setRowSelectionInterval( 1, 1 ) );
		SwingUtilities.invokeLater( editor::deleteItem );
		answer( "Удалить услугу?", JOptionPane.YES_OPTION );
		waitFor( "service deleted", () -> query( "SELECT GROUP_CONCAT(title ORDER BY title) FROM service" ).equals( "Абонплата,Трафик" ) );
	}

	/** A data source added on the module's "Источники" tab; on the source manager's grid a load and a process task queued. */
	@Test
	public void t05_sources()
		throws Exception
	{
		ServiceConfig tab = tab( ServiceConfig.class );
		edt( () -> find( tab, JTabbedPane.class, null ).setSelectedIndex( 1 ) );
		ServiceConfigSources sources = waitFor( "sources tab", () -> find( tab, ServiceConfigSources.class, null ) );
		edt( () -> {
			sources.newItem();
			SourceEditor editor = field( sources, "sourceEditor" );
			ClientRobot.<JTextField>field( editor, "title" ).setText( "Поток" );
			ClientRobot.<JComboBox<?>>field( editor, "type" ).setSelectedIndex( 1 );
			ClientRobot.<JTextField>field( editor, "path" ).setText( "'/tmp/flow/'yyyyMMddHH'.zip'" );
			button( editor, "ok" ).doClick( 0 );
		} );
		assertEquals( "1/Поток/2/'/tmp/flow/'yyyyMMddHH'.zip'/", query( "SELECT CONCAT_WS('/', mid, title, source_type, path, pswd) FROM source" ) );
		waitFor( "source listed", () -> ClientRobot.<BGTable>field( sources, "table" ).getRowCount() == 1 );

		ServiceConfigSourceManager manager = onEdt( () -> {
			ServiceConfigSourceManager panel = new ServiceConfigSourceManager()
			{
				@Override
				protected boolean isNeedLoadMenuItems()
				{
					return true;
				}
			};
			panel.init( ShellFrame.getFrame(), "load", 1 );
			panel.setData();
			return panel;
		} );
		java.lang.reflect.Field list = ServiceConfigSourceManager.class.getDeclaredField( "sourceList" );
		java.lang.reflect.Field grid = ServiceConfigSourceManager.class.getDeclaredField( "sourceManagerPanel" );
		list.setAccessible( true );
		grid.setAccessible( true );
		JList<?> sourceList = (JList<?>)list.get( manager );
		edt( () -> sourceList.setSelectedIndex( 0 ) );
		JPopupMenu popup = field( grid.get( manager ), "popup" );
		edt( () -> {
			find( popup, JMenuItem.class, i -> "load".equals( i.getActionCommand() ) ).doClick( 0 );
			find( popup, JMenuItem.class, i -> "proccess".equals( i.getActionCommand() ) ).doClick( 0 );
		} );
		String day = new java.text.SimpleDateFormat( "yyyy-MM-01 00:00:00" ).format( new Date() );
		assertEquals( "1/" + day, query( "SELECT CONCAT_WS('/', param, dt) FROM task_load" ) );
		assertEquals( "1/1/" + day, query( "SELECT CONCAT_WS('/', mid, param, dt) FROM task_proccess" ) );
	}

	/** The module's "Настройки договоров" tab lists the contracts' settings of the module, narrowed by a key. */
	@Test
	public void t06_contractModuleConfig()
		throws Exception
	{
		try( Connection con = TestServer.connection() )
		{
			con.createStatement().executeUpdate( "INSERT INTO contract (id, title) VALUES (7, 'Д-7')" );
			con.createStatement().executeUpdate( "INSERT INTO contract_module_config VALUES (7, 1, 'ip', '10.0.0.7'), (7, 1, 'speed', '100'), (7, 2, 'x', 'y')" );
		}
		ServiceConfig tab = tab( ServiceConfig.class );
		edt( () -> find( tab, JTabbedPane.class, null ).setSelectedIndex( 2 ) );
		ContractModuleConfigPanel panel = waitFor( "settings tab", () -> find( tab, ContractModuleConfigPanel.class, null ) );
		JList<?> keys = field( panel, "keyList" );
		edt( () -> panel.performAction( "initKeyList" ) );
		assertEquals( 2, (int)onEdt( () -> keys.getModel().getSize() ) );
		edt( () -> keys.setSelectedIndex( 1 ) );
		BGUTable table = field( panel, "contractModuleConfigTable" );
		waitFor( "search", () -> table.getRowCount() == 1 );
		assertEquals( "Д-7/speed/100", onEdt( () -> table.getValueAt( 0, 0 ) + "/" + table.getValueAt( 0, 1 ) + "/" + table.getValueAt( 0, 2 ) ) );
	}

	/** A plugin's settings opened from the plugin list, changed and saved. */
	@Test
	public void t07_plugins()
		throws Exception
	{
		try( Connection con = TestServer.connection() )
		{
			con.createStatement().executeUpdate( "INSERT INTO installed_modules (id, name, title, version, type, enabled) VALUES (50, 'test.plugin', 'Плагин', '1.0', 'plugin', 0)" );
			con.createStatement().executeUpdate( "INSERT INTO plugin_config VALUES (50, 'a=1')" );
		}
		menu( "Плагины" );
		EditorPlugin tab = tab( EditorPlugin.class );
		EditorPluginPanelEditor editor = field( tab, "editorPanel" );
		ConfigEditorPane text = field( editor, "configData" );
		edt( () -> {
			ClientRobot.<BGTable>field( tab, "tablePlugins" ).setRowSelectionInterval( 0, 0 );
			tab.editItem();
		} );
		assertEquals( "a=1", onEdt( text::getText ).trim() );
		edt( () -> {
			text.setText( "a=2\nb=3" );
			button( editor, "ok" ).doClick( 0 );
		} );
		assertEquals( "a=2\nb=3/0", query( "SELECT CONCAT_WS('/', pc.config, im.enabled) FROM plugin_config pc JOIN installed_modules im ON im.id=pc.pid" ) );
		assertFalse( editor.isVisible() );
	}

	/** With no licence the licence view says so and shows no module tiles. */
	@Test
	public void t08_licences()
		throws Exception
	{
		messages.clear();
		menu( "Лицензии" );
		BGTabPanel tab = waitFor( "licence tab", () -> {
			BGTabPanel selected = ShellFrame.getFrame().getTabbedPane().getSelectedTab();
			return "licviewAgent".equals( selected.getTabId() ) ? selected : null;
		} );
		assertTrue( messages.toString(), messages.stream().anyMatch( m -> m.contains( "Лицензия не найдена" ) ) );
		assertEquals( 0, (int)onEdt( () -> ClientRobot.<JPanel>field( tab, "panelLic" ).getComponentCount() ) );
	}

	/** A panel built as in a kernel tab (its opener is not in the tree), shown in a window of its own. */
	static <T extends JComponent> T show( Callable<T> panel )
		throws Exception
	{
		return onEdt( () -> {
			ClientContext.push( new ClientContext( "kernel", 0, -1, null, null ) );
			T result = panel.call();
			ClientContext.pop();
			JFrame window = new JFrame();
			window.add( result );
			window.pack();
			window.setVisible( true );
			return result;
		} );
	}

	/** Two attributes defined, then an entity specification with both saved, then deleted. */
	@Test
	public void t09_entitySpec()
		throws Exception
	{
		EntitySpecAttrPanel attrs = show( EntitySpecAttrPanel::new );
		BGUPanel attrForm = find( attrs, BGUPanel.class, p -> p.getClass().getSimpleName().equals( "EntitySpecAttrForm" ) );
		for( String title : new String[] { "Этаж", "Подъезд" } )
		{
			edt( () -> {
				attrForm.performAction( "new" );
				ClientRobot.<JTextField>field( attrForm, "title" ).setText( title );
				attrForm.performAction( "ok" );
			} );
		}
		EntitySpecPanel specs = show( EntitySpecPanel::new );
		BGUPanel form = find( specs, BGUPanel.class, p -> p.getClass().getSimpleName().equals( "EntitySpecForm" ) );
		BGUPanel link = find( form, BGUPanel.class, p -> p.getClass().getSimpleName().equals( "AttrLinkFrom" ) );
		edt( () -> {
			form.performAction( "new" );
			ClientRobot.<JTextField>field( form, "title" ).setText( "Дом" );
			for( int i = 0; i < 2; i++ )
			{
				link.performAction( "new" );
				ClientRobot.<JComboBox<?>>field( link, "attr" ).setSelectedIndex( 0 );
				link.performAction( "ok" );
			}
			form.performAction( "ok" );
		} );
		assertEquals( "Дом/Подъезд/0;Дом/Этаж/1", query( "SELECT CONCAT_WS('/', s.title, a.title, l.pos) FROM entity_spec s"
			+ " JOIN entity_spec_attr_link l ON l.entitySpecId=s.id JOIN entity_spec_attr a ON a.id=l.entitySpecAttrId ORDER BY l.pos" ) );
		// The saved spec stays selected; deleting it removes it and its links.
		SwingUtilities.invokeLater( () -> form.performAction( "delete" ) );
		answer( "\"Дом\"", JOptionPane.YES_OPTION );
		waitFor( "spec deleted", () -> query( "SELECT COUNT(*) FROM entity_spec WHERE title='Дом'" ).equals( "0" ) && query( "SELECT COUNT(*) FROM entity_spec_attr_link" ).equals( "0" ) );
	}

	/** Types text into a combo box's editor as a user does, key release included. */
	static void type( JComboBox<?> combo, String text )
	{
		javax.swing.text.JTextComponent editor = (javax.swing.text.JTextComponent)combo.getEditor().getEditorComponent();
		editor.setText( text );
		for( java.awt.event.KeyListener listener : editor.getKeyListeners() )
		{
			listener.keyReleased( new java.awt.event.KeyEvent( editor, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, 0, text.charAt( text.length() - 1 ) ) );
		}
	}

	/** An address filter: the attribute, a street found by its first letters, then one of its houses. */
	@Test
	public void t10_addressFilter()
		throws Exception
	{
		ClientJobs.addNames( "Города", "Город" );
		ClientJobs.addNames( "Улицы", "Ленина" );
		TestServer.execute( "INSERT INTO address_house (id, streetid, house, frac) SELECT 5, id, 12, 'а' FROM address_street" );
		ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr attr = new ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr();
		attr.setId( 9 );
		attr.setTitle( "Адрес" );
		FilterEntityAttrAddressPanel panel = show( () -> new FilterEntityAttrAddressPanel( Collections.singletonMap( 6, Arrays.asList( attr ) ) ) );
		edt( () -> {
			panel.updateParameters();
			button( panel, "all" ).doClick( 0 );
			JComboBox<?> street = field( panel, "street" );
			type( street, "Лен" );
			street.setSelectedIndex( 1 );
			JComboBox<?> house = field( panel, "house" );
			type( house, "1" );
			house.setSelectedIndex( 1 );
		} );
		ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress filter = onEdt( panel::getFilter );
		assertEquals( "[9]/" + TestServer.value( "SELECT id FROM address_street" ) + "/12/а", filter.getEntitySpecAttrIds() + "/" + filter.getStreetId() + "/" + filter.getHouse() + "/" + filter.getFrac() );
	}
}
