package seltevo.billing.module.script;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.kernel.script.client.ScriptLibraryTabPanel;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractParamPanel;
import seltevo.billing.module.contract.TableContractParameters;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.server.TestServer;

/**
 * Script jobs from the client's menu against the test server; one client session, tests in name order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ScriptJobsTest
{
	private static Connection db;

	@BeforeClass
	public static void start()
		throws Exception
	{
		login();
		db = TestServer.connection();
	}

	@AfterClass
	public static void stop()
	{
		TestServer.stop();
	}

	@After
	public void noErrors()
	{
		List<Object> shown = Arrays.asList( errors.toArray() );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	private static ResultSet query( String sql )
		throws Exception
	{
		ResultSet rs = db.createStatement().executeQuery( sql );
		assertTrue( sql, rs.next() );
		return rs;
	}

	/** Types title and code into a global script editor and saves. */
	private static void saveGlobal( GlobalScriptEditor editor, String title, String code )
		throws Exception
	{
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "title_TF" ).setText( title );
			ClientRobot.<BSHEditor>field( editor, "code_TA" ).setText( code );
			ClientRobot.<JButton>field( editor, "saveButton" ).doClick( 0 );
		} );
	}

	/** Two global scripts saved from the editor, one run in debug mode shows its output; the run is in the log tab. */
	@Test
	public void t01_globalScripts()
		throws Exception
	{
		menu( "Глобальные скрипты" );
		GlobalScriptsTabPanel tab = tab( GlobalScriptsTabPanel.class );
		GlobalScripts scripts = field( tab, "gs" );
		GlobalScriptEditor editor = field( scripts, "editor" );
		edt( tab::newItem );
		saveGlobal( editor, "first", "print( \"one\" );" );
		edt( tab::newItem );
		saveGlobal( editor, "second", "public void main( setup, con, conSlave )\n{\n\tprint( \"two \" + con.isClosed() );\n}" );
		assertEquals( 2, query( "SELECT COUNT(*) FROM global_script" ).getInt( 1 ) );

		edt( () -> {
			ClientRobot.<JCheckBox>field( editor, "debugCheckbox" ).setSelected( true );
			find( editor, JButton.class, b -> "Выполнить скрипт".equals( b.getText() ) ).doClick( 0 );
		} );
		JTextArea log = find( editor, JTextArea.class, a -> a.getText().contains( "OUT:" ) );
		assertTrue( log.getText(), log.getText().contains( "two false" ) );

		JTabbedPane tabs = field( tab, "tabPanel" );
		edt( () -> tabs.setSelectedIndex( 1 ) );
		GlobalScriptLogs logs = (GlobalScriptLogs)tabs.getSelectedComponent();
		edt( () -> button( logs, "go" ).doClick( 0 ) );
		BGTable table = field( logs, "table" );
		waitFor( "log rows", () -> table.getRowCount() == 1 );
		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			logs.editItem();
		} );
		assertTrue( ClientRobot.<JTextArea>field( logs, "memo" ).getText().contains( "two false" ) );
	}

	/** Types a function into the editor of the tab, checks the event type with this id and saves. */
	private static void saveFunction( ScriptFunctions tab, String title, String code, String eventType )
		throws Exception
	{
		FunctionEditor editor = field( tab, "editor" );
		edt( tab::newItem );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "title_TF" ).setText( title );
			ClientRobot.<BSHEditor>field( editor, "code_TA" ).setText( code );
			ClientRobot.<BGControlPanelListSelect>field( editor, "eventTypes" ).setListValues( eventType );
			ClientRobot.<JButton>field( editor, "saveButton" ).doClick( 0 );
		} );
	}

	/** Changes text parameter 1 of the contract with the request its parameter panel sends (UpdateParameterType1). */
	private static void changeParameter( int cid, String value )
		throws Exception
	{
		TestServer.request( "admin", "admin", "contract", "UpdateParameterType1", "cid", String.valueOf( cid ), "id", String.valueOf( cid ), "pid", "1", "value", value );
	}

	/** A behaviour script function on "parameter changed", bound to a contract, runs when its parameter changes. */
	@Test
	public void t02_behaviourScript()
		throws Exception
	{
		ClientJobs.addNames( "Скрипты поведения", "behaviour" );
		TestServer.execute( "INSERT INTO contract (id, title, date1) VALUES (1, 'c1', CURDATE()), (2, 'c2', CURDATE())",
			"INSERT INTO contract_parameters_pref (id, pt, title) VALUES (1, 1, 'note')", "INSERT INTO contract_script (cid, script_id) VALUES (1, 1)" );
		menu( "Скрипты поведения" );
		ScriptFunctions tab = tab( ScriptFunctions.class );
		waitFor( "script list", () -> ClientRobot.<JComboBox<?>>field( tab, "script_CB" ).getItemCount() == 1 );
		saveFunction( tab, "on param", "public void onEvent( event, setup, con, conSlave )\n{\n\tps = con.prepareStatement( \"UPDATE contract SET comment=? WHERE id=?\" );\n"
			+ "\tps.setString( 1, \"param \" + event.getValue() );\n\tps.setInt( 2, event.getContractID() );\n\tps.executeUpdate();\n}", "0_5" );
		assertEquals( "0_5", query( "SELECT event_types FROM script_function WHERE script_id=1" ).getString( 1 ) );

		edt( () -> tab.openContract( 1 ) );
		ContractEditor contract = tab( ContractEditor.class );
		ContractParamPanel params = waitFor( "parameters", () -> find( contract, ContractParamPanel.class, null ) );
		TableContractParameters table = field( params, "tableContractParameters" );
		waitFor( "parameter rows", () -> table.getRowCount() == 1 );
		// the window's parameter section loads once before it knows its module (not a job of this class)
		errors.clear();
		edt( () -> table.getModel().setValueAt( "x", 0, 1 ) );
		changeParameter( 2, "y" );
		waitFor( "script effect", () -> "param x".equals( query( "SELECT comment FROM contract WHERE id=1" ).getString( 1 ) ) );
		assertNotEquals( "param y", query( "SELECT comment FROM contract WHERE id=2" ).getString( 1 ) );
	}

	/** A global event function runs on the event for every contract, bound or not. */
	@Test
	public void t03_globalEventScript()
		throws Exception
	{
		menu( "Глобальные обработчики событий" );
		ScriptFunctions tab = waitFor( "global tab", () -> {
			Object t = ShellFrame.getFrame().getTabbedPane().getSelectedTab();
			return t instanceof ScriptFunctions && ((ScriptFunctions)t).isGlobalScript() ? (ScriptFunctions)t : null;
		} );
		saveFunction( tab, "all", "ps = con.prepareStatement( \"UPDATE contract SET title=? WHERE id=?\" );\n"
			+ "ps.setString( 1, \"global \" + event.getValue() );\nps.setInt( 2, event.getContractID() );\nps.executeUpdate();", "0_5" );
		assertEquals( "0_5", query( "SELECT event_types FROM script_function WHERE script_id=0" ).getString( 1 ) );

		changeParameter( 2, "z" );
		waitFor( "script effect", () -> "global z".equals( query( "SELECT title FROM contract WHERE id=2" ).getString( 1 ) ) );
	}

	/** A script library saved from its tab is used by a global script through include; a syntax error gets the parser's message. */
	@Test
	public void t04_library()
		throws Exception
	{
		menu( "Библиотеки скриптов" );
		ScriptLibraryTabPanel tab = tab( ScriptLibraryTabPanel.class );
		JComponent editor = field( tab, "editorPanel" );
		edt( tab::newItem );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "name" ).setText( "lib1" );
			ClientRobot.<JTextField>field( editor, "title" ).setText( "greetings" );
			ClientRobot.<BSHEditor>field( editor, "script" ).setText( "String greet( who ) { return \"hello \" + who; }" );
			editor.getActionMap().get( "ok" ).actionPerformed( null );
		} );
		assertEquals( "greetings", query( "SELECT title FROM script_library WHERE name='lib1'" ).getString( 1 ) );
		edt( tab::setData );
		assertEquals( 1, ClientRobot.<BGTableModel<?>>field( field( tab, "scriptLibraryPanel" ), "model" ).getRowCount() );

		menu( "Глобальные скрипты" );
		GlobalScriptsTabPanel scripts = tab( GlobalScriptsTabPanel.class );
		GlobalScriptEditor gse = field( field( scripts, "gs" ), "editor" );
		edt( scripts::newItem );
		saveGlobal( gse, "uses lib", "include( \"lib1\" );\nprint( greet( \"lib\" ) );" );
		edt( () -> {
			ClientRobot.<JCheckBox>field( gse, "debugCheckbox" ).setSelected( true );
			find( gse, JButton.class, b -> "Выполнить скрипт".equals( b.getText() ) ).doClick( 0 );
		} );
		assertNotNull( find( gse, JTextArea.class, a -> a.getText().contains( "OUT:\nhello lib" ) ) );

		edt( scripts::newItem );
		edt( () -> {
			ClientRobot.<JTextField>field( gse, "title_TF" ).setText( "broken" );
			ClientRobot.<BSHEditor>field( gse, "code_TA" ).setText( "print( ;" );
		} );
		click( ClientRobot.<JButton>field( gse, "saveButton" ) );
		answer( "Parse error at line 1, column 6", JOptionPane.NO_OPTION );
		assertEquals( 0, query( "SELECT COUNT(*) FROM global_script WHERE title='broken'" ).getInt( 1 ) );
	}
}
