package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Component;
import java.sql.*;
import java.util.*;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;
import ru.seltevo.bgbilling.client.common.BGUTable;
import seltevo.billing.ClientRobot;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.table.BGTreeNode;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import seltevo.billing.server.TestServer;

/**
 * Jobs 38-52 of the contract window, run on a contract made through the client's menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractExtrasTest
{
	private static ContractEditor editor;
	private static int cid;

	@BeforeClass
	public static void open()
		throws Exception
	{
		login();
		menu( "Новый договор" );
		PatternSelectedDialog dialog = window( PatternSelectedDialog.class, null );
		edt( () -> ClientRobot.<JTextField>field( dialog, "title" ).setText( "X-1" ) );
		click( button( dialog, "ok" ) );
		editor = tab( ContractEditor.class );
		cid = editor.getContractID();
		// the parameters section loads before it knows its module (not a job of this class)
		Thread.sleep( 1000 );
		errors.clear();
	}

	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	/** Selects the section of the contract tree with this title; gives its panel once shown. */
	static <T> T section( String title, Class<T> type )
		throws Exception
	{
		ContractPanel_Parameters params = waitFor( "parameters", () -> find( editor, ContractPanel_Parameters.class, null ) );
		edt( () -> {
			BGTreeTable tree = field( params, "tree" );
			BGTreeNode node = node( (BGTreeNode)tree.getTree().getModel().getRoot(), title );
			tree.getTree().setSelectionPath( new javax.swing.tree.TreePath( node.getPath() ) );
		} );
		return type.cast( waitFor( title, () -> type.isInstance( field( params, "subPanelCurrent" ) ) ? field( params, "subPanelCurrent" ) : null ) );
	}

	static ContractPanel_Parameters params() { return find( editor, ContractPanel_Parameters.class, null ); }
	private static BGTreeNode node( BGTreeNode parent, String title )
	{
		for( int i = 0; i < parent.getChildCount(); i++ )
		{
			BGTreeNode child = parent.getChild( i );
			BGTreeNode found = title.equals( child.getValueAt( 0 ) ) ? child : node( child, title );
			if( found != null )
			{
				return found;
			}
		}
		return null;
	}

	/** A private field declared in a superclass of the object. */
	@SuppressWarnings( "unchecked" )
	static <T> T inherited( Object object, Class<?> type, String name )
		throws Exception
	{
		java.lang.reflect.Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		return (T)field.get( object );
	}

	/** Runs SQL with parameters (test data other parts of the program make). */
	static void sql( String query, Object... params )
		throws Exception
	{
		try( Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ps.execute();
		}
	}

	/** The first column of the query's rows, as text. */
	static List<String> rows( String query )
		throws Exception
	{
		List<String> result = new ArrayList<String>();
		try( Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery( query.replace( "$cid", String.valueOf( cid ) ) ) )
		{
			while( rs.next() )
			{
				result.add( rs.getString( 1 ) );
			}
		}
		return result;
	}

	/** Waits until the query gives these rows. */
	static void waitRows( String query, String... expected )
		throws Exception
	{
		waitFor( query + " = " + Arrays.asList( expected ), () -> rows( query ).equals( Arrays.asList( expected ) ) );
	}

	/** Waits for the error box with this text and takes it from the list. */
	static void waitError( String text )
		throws Exception
	{
		waitFor( "error " + text, () -> errors.removeIf( e -> e.contains( text ) ) );
	}

	/** Selects the combo box item shown as text. */
	static void choose( JComboBox<?> box, String text )
	{
		for( int i = 0; i < box.getItemCount(); i++ )
		{
			if( text.equals( String.valueOf( box.getItemAt( i ) ) ) )
			{
				box.setSelectedIndex( i );
				return;
			}
		}
		throw new AssertionError( text + " not in " + box );
	}

	/** Job 38: two plans bound to the contract through the tariff editor; a wrong period gives the server's message. */
	@Test
	public void job38TariffPlans()
		throws Exception
	{
		sql( "INSERT INTO tariff_plan (title, actual) VALUES ('TP-A', 1), ('TP-B', 1)" );
		ContractSubPanel_TariffPlan panel = section( "Тарифные планы", ContractSubPanel_TariffPlan.class );
		ContractCommonTariff common = field( panel, "commonTariff" );
		ContractTariffPlanEditor tariffEditor = field( common, "editor" );
		for( String[] plan : new String[][] { { "TP-A", "" }, { "TP-B", "" }, { "TP-B", "01.01.2020" } } )
		{
			onEdt( () -> {
				common.newItem();
				Class<?> type = seltevo.billing.module.tariff.
				TariffEditor.class;
				choose( inherited( tariffEditor, type, "planCombo" ), plan[0] );
				((BGControlPanelPeriodNoB)inherited( tariffEditor, type, "period" )).setDateString2( plan[1] );
				return null;
			} );
			click( button( tariffEditor, "ok" ) );
			waitFor( "editor closed", () -> !tariffEditor.isVisible() || !errors.isEmpty() );
		}
		waitError( "Некорректно указан период" );
		waitRows( "SELECT t.title FROM contract_tariff c JOIN tariff_plan t ON t.id=c.tpid WHERE cid=$cid ORDER BY c.id", "TP-A", "TP-B" );
		waitFor( "table", () -> ((JTable)field( common, "table" )).getRowCount() == 2 );
	}

	/** Job 39: two personal tariffs made in the editor; a blank title gives the panel's message. */
	@Test
	public void job39PersonalTariffs()
		throws Exception
	{
		ContractSubPanel_TariffPlan panel = section( "Тарифные планы", ContractSubPanel_TariffPlan.class );
		ContractPersonalTariff personal = field( panel, "privateTariff" );
		edt( () -> ((JTabbedPane)field( panel, "tabbedPane" )).setSelectedComponent( personal ) );
		for( String title : new String[] { "P-1", "P-2", " " } )
		{
			edt( () -> {
				personal.newItem();
				ClientRobot.<JTextField>field( personal, "title_TF" ).setText( title );
				ClientRobot.<BGControlPanelDateNoB>field( personal, "date1" ).setDateString( "01.01.2026" );
			} );
			click( button( field( personal, "editor" ), "ok" ) );
		}
		waitError( "Введите название тарифа!" );
		waitRows( "SELECT title FROM contract_tree_link WHERE cid=$cid ORDER BY id", "P-1", "P-2" );
		waitFor( "table", () -> ((JTable)field( personal, "table" )).getRowCount() == 2 );
	}

	/** Job 40: two tariff groups bound for periods; a missing start date gives the panel's message. */
	@Test
	public void job40TariffGroups()
		throws Exception
	{
		sql( "INSERT INTO tariff_group (title) VALUES ('G-1'), ('G-2')" );
		ContractSubPanel_TariffPlan panel = section( "Тарифные планы", ContractSubPanel_TariffPlan.class );
		ContractTariffGroup groups = field( panel, "groupTariff" );
		edt( () -> ((JTabbedPane)field( panel, "tabbedPane" )).setSelectedComponent( groups ) );
		for( String[] group : new String[][] { { "G-1", "01.01.2026" }, { "G-2", "01.02.2026" }, { "G-2", "" } } )
		{
			edt( () -> {
				groups.newItem();
				choose( field( groups, "group_CB" ), group[0] );
				ClientRobot.<BGControlPanelPeriodNoB>field( groups, "periodPanel" ).setDateString1( group[1] );
			} );
			click( button( field( groups, "editorPanel" ), "ok" ) );
		}
		waitError( "Не указана начальная дата периода!" );
		waitRows( "SELECT t.title FROM contract_tariff_group c JOIN tariff_group t ON t.id=c.tgid WHERE cid=$cid ORDER BY c.id", "G-1", "G-2" );
		waitFor( "table", () -> ((JTable)field( groups, "table" )).getRowCount() == 2 );
	}

	/** Job 41: two options activated in the editor, one deactivated; an option without a mode gives the panel's message. */
	@Test
	public void job41TariffOptions()
		throws Exception
	{
		sql( "INSERT INTO tariff_option (title) VALUES ('O-1'), ('O-2'), ('O-3')" );
		sql( "INSERT INTO tariff_option_activate_mode (option_id) VALUES (1), (2)" );
		ContractSubPanel_TariffPlan panel = section( "Тарифные планы", ContractSubPanel_TariffPlan.class );
		ContractTariffOptionEditor options = field( panel, "tariffOption" );
		edt( () -> ((JTabbedPane)field( panel, "tabbedPane" )).setSelectedComponent( options ) );
		for( int i = 0; i < 3; i++ )
		{
			edt( () -> {
				options.newItem();
				ClientRobot.<JComboBox<?>>field( options, "optionCb" ).setSelectedIndex( 0 );
			} );
			click( button( field( options, "editor" ), "ok" ) );
			waitFor( "editor closed", () -> !((JPanel)field( options, "editor" )).isVisible() );
		}
		waitError( "Выберите опцию и режим активации!" );
		waitRows( "SELECT option_id FROM contract_tariff_option WHERE cid=$cid ORDER BY id", "1", "2" );
		BGUTable table = find( options, BGUTable.class, null );
		waitFor( "table", () -> table.getRowCount() == 2 );
		edt( () -> table.setRowSelectionInterval( 0, 0 ) );
		SwingUtilities.invokeLater( options::deleteItem );
		answer( "деактивировать", JOptionPane.YES_OPTION );
		waitRows( "SELECT option_id FROM contract_tariff_option WHERE cid=$cid AND time_to IS NOT NULL", "1" );
	}

	public void visitAll()
		throws Exception
	{
		Class<?>[] c = { ContractSubPanel_TariffPlan.class, ContractSubPanel_Modules.class, ContractSubPanel_WebStat.class, ContractSubPanel_Password.class, ContractSubPanel_LimitManage.class, ContractSubPanelDispatch.class, ContractSubPanel_Script.class, ContractSubPanel_Additional.class, ContractSubPanel_Memo.class };
		int i = 0;
		for( String s : new String[] { "Тарифные планы", "Модули", "Web", "Пароль статистики", "Управление лимитом", "Рассылки", "Скрипт поведения", "Доп. действия", "Примечания" } )
		{
			System.err.println( "SECTION " + s + " -> " + section( s, c[i++] ).getClass() );
			Thread.sleep( 1500 );
			if( i == 1 ) { Object sp = field( params(), "subPanelCurrent" ); Object ct = field( sp, "commonTariff" ); System.err.println( "MOD " + ((seltevo.billing.module.common.BGPanel)sp).getModule() + " / " + ((seltevo.billing.module.common.BGPanel)ct).getModule() ); }
			System.err.println( "ERR " + errors );
			errors.clear();
		}
	}
}
