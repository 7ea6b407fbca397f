package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Window;
import java.io.File;
import java.sql.*;
import java.util.*;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.common.AWTViewer;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.table.BGTreeNode;
import seltevo.billing.module.services.ServiceEditorListPanel;
import seltevo.billing.server.TestServer;

/**
 * Jobs of the contract window, run on a contract made through the client's menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractExtrasTest
{
	private static ContractEditor editor;
	private static int cid;

	/** The mail server on this machine that the billing server's mail settings point at. */
	private static GreenMail mail = new GreenMail( new ServerSetup( TestServer.SMTP_PORT, "0.0.0.0", ServerSetup.PROTOCOL_SMTP ) );

	@BeforeClass
	public static void open()
		throws Exception
	{
		mail.start();
		login();
		menu( "Новый договор" );
		PatternSelectedDialog dialog = window( PatternSelectedDialog.class, null );
		edt( () -> ClientRobot.<JTextField>field( dialog, "title" ).setText( "X-1" ) );
		press( button( dialog, "ok" ) );
		editor = tab( ContractEditor.class );
		cid = editor.getContractID();
		ClientJobs.quiet();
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
		BGTreeTable tree = field( params, "tree" );
		BGTreeNode node = waitFor( "node " + title, () -> node( (BGTreeNode)tree.getTree().getModel().getRoot(), title ) );
		edt( () -> tree.getTree().setSelectionPath( new javax.swing.tree.TreePath( node.getPath() ) ) );
		T panel = type.cast( waitFor( title, () -> type.isInstance( field( params, "subPanelCurrent" ) ) ? field( params, "subPanelCurrent" ) : null ) );
		ClientJobs.quiet();
		return panel;
	}

	/** Clicks the button and waits until what it started has ended. */
	static void press( AbstractButton button )
		throws Exception
	{
		click( button );
		ClientJobs.quiet();
	}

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

	/** Two plans bound to the contract through the tariff editor; a wrong period gives the server's message. */
	@Test
	public void t01_tariffPlans()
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
			press( button( tariffEditor, "ok" ) );
			waitFor( "editor closed", () -> !tariffEditor.isVisible() || !errors.isEmpty() );
		}
		waitError( "Некорректно указан период" );
		waitRows( "SELECT t.title FROM contract_tariff c JOIN tariff_plan t ON t.id=c.tpid WHERE cid=$cid ORDER BY c.id", "TP-A", "TP-B" );
		waitFor( "table", () -> ((JTable)field( common, "table" )).getRowCount() == 2 );
	}

	/** Two personal tariffs made in the editor; a blank title gives the panel's message. */
	@Test
	public void t02_personalTariffs()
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
			press( button( field( personal, "editor" ), "ok" ) );
		}
		waitError( "Введите название тарифа!" );
		waitRows( "SELECT title FROM contract_tree_link WHERE cid=$cid ORDER BY id", "P-1", "P-2" );
		waitFor( "table", () -> ((JTable)field( personal, "table" )).getRowCount() == 2 );
	}

	/** Two tariff groups bound for periods; a missing start date gives the panel's message; a declined deletion leaves the editor on its row. */
	@Test
	public void t03_tariffGroups()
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
			press( button( field( groups, "editorPanel" ), "ok" ) );
		}
		waitError( "Не указана начальная дата периода!" );
		waitRows( "SELECT t.title FROM contract_tariff_group c JOIN tariff_group t ON t.id=c.tgid WHERE cid=$cid ORDER BY c.id", "G-1", "G-2" );
		JTable table = field( groups, "table" );
		waitFor( "table", () -> table.getRowCount() == 2 );
		// A deletion declined while one row is in the editor leaves the editor's save on that row.
		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			groups.editItem();
			table.setRowSelectionInterval( 1, 1 );
		} );
		SwingUtilities.invokeLater( () -> groups.deleteItem() );
		answer( "Удалить строку?", JOptionPane.NO_OPTION );
		press( button( field( groups, "editorPanel" ), "ok" ) );
		waitRows( "SELECT CONCAT(t.title, ' ', c.date1) FROM contract_tariff_group c JOIN tariff_group t ON t.id=c.tgid WHERE cid=$cid ORDER BY c.id",
			"G-1 2026-01-01", "G-2 2026-02-01" );
	}

	/** Two options activated in the editor, one deactivated; an option without a mode gives the panel's message. */
	@Test
	public void t04_tariffOptions()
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
			press( button( field( options, "editor" ), "ok" ) );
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

	/**
	 * Two modules added to the contract, then two services allowed in the module's service
	 * editor (no module of this tree shows the services tab, so the editor is driven as its tab does);
	 * adding with no module chosen gives the panel's message.
	 */
	@Test
	public void t05_modulesAndServices()
		throws Exception
	{
		sql( "INSERT INTO installed_modules (name, title, pack_client) VALUES ('voiceip', 'VoIP', 'seltevo.billing.module.services.voiceip')" );
		sql( "INSERT INTO module (title, name) VALUES ('M-1', 'voiceip'), ('M-2', 'voiceip')" );
		sql( "INSERT INTO service (title, mid) VALUES ('S-1', 1), ('S-2', 1)" );
		ContractSubPanel_Modules modules = section( "Модули", ContractSubPanel_Modules.class );
		JList<?> available = field( modules, "availableList" );
		waitFor( "available", () -> available.getModel().getSize() == 2 );
		AbstractButton add = find( modules, AbstractButton.class, b -> "<< Добавить".equals( b.getText() ) );
		press( add );
		waitError( "Выберите модули для добавления" );
		edt( () -> available.setSelectionInterval( 0, 1 ) );
		press( add );
		waitRows( "SELECT mid FROM contract_module WHERE cid=$cid ORDER BY mid", "1", "2" );

		ContractSubPanel_Module module = section( "M-1", ContractSubPanel_Module.class );
		seltevo.billing.module.services.ServiceEditor services = field( module, "serviceEditor" );
		edt( () -> {
			services.setID( "new" );
			services.init( null, "contract", 1 );
			services.setContractId( cid );
			services.setData();
			ClientRobot.<ServiceEditorListPanel>field( services, "listPanel" ).selectByIds( "1,2" );
		} );
		press( button( services, "ok" ) );
		waitRows( "SELECT sid FROM contract_service WHERE cid=$cid ORDER BY sid", "1", "2" );
	}

	/** Logons written by the web cabinet are listed, a personal limit then none is set, the last logon unlocked. */
	@Test
	public void t06_webLimitAndLogons()
		throws Exception
	{
		for( String ip : new String[] { "10.0.0.1", "10.0.0.2" } )
		{
			sql( "INSERT INTO contract_logon_ok (cid, dt, ip) VALUES (?, NOW(), ?)", cid, ip );
			sql( "INSERT INTO contract_logon_error (cid, dt, ip, error_code) VALUES (?, NOW(), ?, 1)", cid, ip );
		}
		sql( "INSERT INTO contract_logon_last (cid, dt, n, ip) VALUES (?, NOW(), 3, '10.0.0.2')", cid );
		ContractSubPanel_WebStat web = section( "Web", ContractSubPanel_WebStat.class );
		ContractSubPanel_WebStatLog ok = field( web, "logonOkPanel" ), error = field( web, "logonErrorPanel" );
		waitFor( "logons", () -> ((JTable)field( ok, "table" )).getRowCount() == 2 );
		edt( () -> ((JTabbedPane)field( web, "tabbedPane" )).setSelectedComponent( error ) );
		waitFor( "logon errors", () -> ((JTable)field( error, "table" )).getRowCount() == 2 );

		edt( () -> {
			ClientRobot.<JRadioButton>field( web, "limitPersonal" ).setSelected( true );
			ClientRobot.<JTextField>field( web, "limitField" ).setText( "50" );
		} );
		press( button( web, "setLimit" ) );
		waitRows( "SELECT lim FROM web_request_limit WHERE cid=$cid", "50" );
		edt( () -> ClientRobot.<JRadioButton>field( web, "limitOff" ).setSelected( true ) );
		press( button( web, "setLimit" ) );
		waitRows( "SELECT lim FROM web_request_limit WHERE cid=$cid", "0" );
		press( button( web, "unlock" ) );
		waitRows( "SELECT n FROM contract_logon_last WHERE cid=$cid" );
	}

	/** A typed then a generated web password saved and logged, and mailed; a short one gives the server's message. */
	@Test
	public void t07_webPassword()
		throws Exception
	{
		ContractSubPanel_Password panel = section( "Пароль статистики", ContractSubPanel_Password.class );
		JTextField password = field( panel, "passwordField" );
		AbstractButton save = find( panel, AbstractButton.class, b -> "Установить".equals( b.getText() ) );
		edt( () -> password.setText( "pw-1" ) );
		press( save );
		waitError( "Длина пароля должна быть от 5 до 32 символов!" );
		edt( () -> password.setText( "secret1" ) );
		press( save );
		waitRows( "SELECT pswd FROM contract WHERE id=$cid", "secret1" );
		press( find( panel, AbstractButton.class, b -> "Сгенерировать".equals( b.getText() ) ) );
		waitRows( "SELECT COUNT(*) FROM log_contract_pswd WHERE cid=$cid", "2" );
		waitFor( "log", () -> ((JTable)field( panel, "table" )).getRowCount() == 2 );
		String generated = rows( "SELECT pswd FROM contract WHERE id=$cid" ).get( 0 );
		assertNotEquals( "secret1", generated );

		edt( () -> ClientRobot.<JTextField>field( panel, "mailField" ).setText( "user@example.com" ) );
		press( find( panel, AbstractButton.class, b -> "Отправить".equals( b.getText() ) ) );
		assertTrue( mail.waitForIncomingEmail( 30000, 1 ) );
		assertTrue( GreenMailUtil.getBody( mail.getReceivedMessages()[0] ).contains( generated ) );
	}

	/** The mode locked then unlocked, both changes logged; the subscriber's limit moves listed. */
	@Test
	public void t08_limitManage()
		throws Exception
	{
		sql( "INSERT INTO contract_limit_user_move (cid, summa, date1) VALUES (?, 100, CURDATE()), (?, 200, CURDATE())", cid, cid );
		ContractSubPanel_LimitManage panel = section( "Управление лимитом", ContractSubPanel_LimitManage.class );
		AbstractButton set = find( panel, AbstractButton.class, b -> "Установить".equals( b.getText() ) );
		for( int mode : new int[] { 1, 0 } )
		{
			edt( () -> ClientRobot.<JComboBox<?>>field( panel, "modeCombo" ).setSelectedIndex( mode ) );
			press( set );
			waitFor( "log", () -> ((JTable)field( panel, "logTable" )).getRowCount() == 2 - mode ); 
		}
		waitRows( "SELECT mode FROM contract_limit_manage_mode WHERE cid=$cid", "0" );
		press( find( panel, AbstractButton.class, b -> "Показать".equals( b.getText() ) ) );
		waitFor( "moves", () -> ((JTable)field( panel, "moveTable" )).getRowCount() == 2 );
	}

	/** Two balance dispatches added through the type list and the balance editor; no address gives the editor's message. */
	@Test
	public void t09_dispatches()
		throws Exception
	{
		ContractSubPanelDispatch panel = section( "Рассылки", ContractSubPanelDispatch.class );
		AbstractButton ok = button( field( panel, "panelEditor" ), "ok" );
		for( String mails : new String[] { "a@example.com", "b@example.com", "" } )
		{
			edt( () -> {
				panel.newItem();
				ClientRobot.<ContractDispatchAddEditor>field( panel, "addDispatchPanel" ).dispatchType2.setSelectedIndex( 0 );
			} );
			press( ok );
			ContractDispatchBaseEditor editor = waitFor( "editor", () -> field( panel, "currentViewPanel" ) );
			edt( () -> {
				editor.dispatchName.setText( "D " + mails );
				editor.dispatchMails.setText( mails );
				editor.dispatchDW.setText( "1-5" );
				ClientRobot.<JTextField>field( editor, "dispatchBalance" ).setText( "10" );
			} );
			press( ok );
			waitFor( "saved", () -> !((JPanel)field( panel, "panelEditor" )).isVisible() || !errors.isEmpty() );
			edt( () -> panel.currentViewPanel = null );
		}
		waitError( "Укажите email!" );
		waitRows( "SELECT mails FROM user_dispatch WHERE cid=$cid ORDER BY id", "a@example.com", "b@example.com" );
		waitFor( "table", () -> ((JTable)field( panel, "table" )).getRowCount() == 2 );
	}

	/** Two behaviour scripts bound to the contract for periods; a missing start date gives the panel's message. */
	@Test
	public void t10_scripts()
		throws Exception
	{
		// S-1 lists two additional actions, runs them and prints what it handled (t11_scriptLog, t12_additionalActions)
		ClientJobs.addNames( "Скрипты поведения", "S-1", "S-2" );
		edt( () -> ShellFrame.getFrame().getTabbedPane().setSelectedComponent( editor ) );
		sql( "INSERT INTO script_function (script_id, title, event_types, script) VALUES (1, 'F', '0_23,0_24', ?)",
			"print( \"handled \" + event.getEventTypeKey() );\n"
			+ "if( event.getEventTypeKey().equals( \"0_23\" ) ) { event.addAction( 1, \"A-1\" ); event.addAction( 2, \"A-2\" ); }\n"
			+ "else event.setReport( \"done \" + event.getActionId() );" );
		ContractSubPanel_Script panel = section( "Скрипт поведения", ContractSubPanel_Script.class );
		ContractScriptPanel scripts = field( panel, "scriptPanel" );
		for( String[] script : new String[][] { { "S-1", "01.01.2020" }, { "S-2", "01.01.2020" }, { "S-2", "" } } )
		{
			edt( () -> {
				scripts.newItem();
				choose( field( scripts, "script_CB" ), script[0] );
				ClientRobot.<BGControlPanelPeriodNoB>field( scripts, "periodPanel" ).setDateString1( script[1] );
			} );
			press( button( field( scripts, "editorPanel" ), "ok" ) );
		}
		waitError( "Не указана начальная дата периода!" );
		waitRows( "SELECT script_id FROM contract_script WHERE cid=$cid ORDER BY id", "1", "2" );
		waitFor( "table", () -> ((JTable)field( scripts, "table" )).getRowCount() == 2 );
	}

	/** The runs of the contract's script (on the event that lists additional actions) are shown in its log. */
	@Test
	public void t11_scriptLog()
		throws Exception
	{
		for( int i = 0; i < 2; i++ )
		{
			TestServer.request( "admin", "admin", "contract", "AdditionalActionList", "cid", String.valueOf( cid ) );
		}
		ContractSubPanel_Script panel = section( "Скрипт поведения", ContractSubPanel_Script.class );
		ContractScriptLogPanel log = field( panel, "logPanel" );
		edt( () -> ((JTabbedPane)field( panel, "tabbedPane" )).setSelectedComponent( log ) );
		press( button( log, "go" ) );
		waitFor( "log", () -> ((JTable)field( log, "table" )).getRowCount() == 2 );
	}

	/** Both actions the contract's script offers are run and report back; no action chosen gives the panel's message. */
	@Test
	public void t12_additionalActions()
		throws Exception
	{
		ContractSubPanel_Additional panel = section( "Доп. действия", ContractSubPanel_Additional.class );
		JComboBox<?> actions = field( panel, "actionCb" );
		AbstractButton run = find( panel, AbstractButton.class, b -> "Выполнить".equals( b.getText() ) );
		for( int i : new int[] { 0, 1, -1 } )
		{
			waitFor( "actions", () -> actions.getItemCount() == 2 );
			edt( () -> actions.setSelectedIndex( i ) );
			click( run );
			if( i >= 0 )
			{
				answer( "Выполнить действие?", JOptionPane.YES_OPTION );
				waitFor( "report", () -> ((JEditorPane)field( panel, "reportTa" )).getText().contains( "done " + (i + 1) ) );
			}
		}
		waitError( "Выберите действие!" );
	}

	/** Two memos added, one edited, one deleted; deleting with no row chosen gives the panel's message. */
	@Test
	public void t13_memos()
		throws Exception
	{
		ContractSubPanel_Memo panel = section( "Примечания", ContractSubPanel_Memo.class );
		JTable table = field( panel, "table" );
		AbstractButton ok = button( field( panel, "okCancelPanel" ), "ok" );
		for( String subject : new String[] { "M-1", "M-2" } )
		{
			edt( () -> {
				panel.newItem();
				ClientRobot.<JTextField>field( panel, "subjectField" ).setText( subject );
				ClientRobot.<JTextArea>field( panel, "contractMemo" ).setText( "text of " + subject );
			} );
			press( ok );
		}
		waitFor( "table", () -> table.getRowCount() == 2 );
		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			panel.editItem();
			ClientRobot.<JCheckBox>field( panel, "userVisible" ).setSelected( true );
		} );
		press( ok );
		waitRows( "SELECT CONCAT( subject, visibled ) FROM contract_comment WHERE cid=$cid ORDER BY id", "M-10", "M-21" );
		edt( () -> table.clearSelection() );
		SwingUtilities.invokeLater( panel::deleteItem );
		waitError( "Выберите строку для удаления" );
		edt( () -> table.setRowSelectionInterval( 0, 0 ) );
		SwingUtilities.invokeLater( panel::deleteItem );
		answer( "Удалить примечание?", JOptionPane.YES_OPTION );
		waitRows( "SELECT subject FROM contract_comment WHERE cid=$cid", "M-1" );
	}

	/**
	 * The typed card (configured by the administrator with the shipped FO template) is shown,
	 * its XML shown, saved as PDF (its Cyrillic text as typed) and mailed; the full card is shown and mailed; a card type whose
	 * template is missing gives the server's message.
	 */
	@Test
	public void t14_contractCard()
		throws Exception
	{
		Document config = TestServer.request( "admin", "admin", "service", "UpdateModuleConfig", "mid", "0", "title", "cards", "config",
			"server.xslt=http://127.0.0.1:" + TestServer.HTTP_PORT + "/bgbilling/xsl/\ncontractcard.1=contract_card.xsl:Карточка\ncontractcard.2=missing.xsl:Нет шаблона" );
		TestServer.request( "admin", "admin", "service", "SetModuleConfig", "mid", "0", "config_id", XMLUtils.getElement( config, "config" ).getAttribute( "id" ) );
		edt( () -> ClientRobot.<JTabbedPane>field( editor, "tabbedPane" ).setSelectedIndex( 1 ) );
		ContractPanel_Card2 cards = waitFor( "cards", () -> find( editor, ContractPanel_Card2.class, null ) );
		ClientJobs.quiet();
		waitFor( "card pages", () -> ((AWTViewer)field( cards, "viewer" )).getNumberOfPages() == 1 );
		press( find( cards, JButton.class, b -> "XML".equals( b.getText() ) ) );
		assertTrue( ClientRobot.<JTextArea>field( cards, "xmlText" ).getText().contains( "title=\"X-1\"" ) );

		File pdf = File.createTempFile( "card", ".pdf" );
		click( button( cards, "save" ) );
		JFileChooser chooser = waitFor( "file chooser", () -> showing( JFileChooser.class ) );
		edt( () -> {
			chooser.setSelectedFile( pdf );
			chooser.approveSelection();
		} );
		waitFor( "pdf", () -> pdf.length() > 0 );
		try( org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load( pdf ) )
		{
			String text = new org.apache.pdfbox.text.PDFTextStripper().getText( doc );
			assertTrue( text, text.contains( "Договор X-1" ) );
		}
		click( button( cards, "email" ) );
		input( "card@example.com" );
		assertTrue( mail.waitForIncomingEmail( 30000, 2 ) );

		edt( () -> ClientRobot.<JComboBox<?>>field( cards, "card" ).setSelectedIndex( 1 ) );
		waitError( "Не удалось получить xslt-шаблон missing.xsl" );

		ContractPanel_Card1 full = find( editor, ContractPanel_Card1.class, null );
		edt( () -> ((JTabbedPane)full.getParent()).setSelectedComponent( full ) );
		assertTrue( ClientRobot.<JTextPane>field( full, "textPane" ).getText().contains( "X-1" ) );
		click( button( full, "email" ) );
		input( "full@example.com" );
		assertTrue( mail.waitForIncomingEmail( 30000, 3 ) );
		assertTrue( GreenMailUtil.getBody( mail.getReceivedMessages()[2] ).contains( "X-1" ) );
	}

	/** A component of this type in a showing dialog. */
	static <T extends java.awt.Component> T showing( Class<T> type )
	{
		return Arrays.stream( Window.getWindows() ).filter( w -> w instanceof JDialog && w.isShowing() )
			.map( w -> find( (JDialog)w, type, null ) ).filter( Objects::nonNull ).findFirst().orElse( null );
	}

	/** Types the value into the input box that shows and presses OK. */
	static void input( String value )
		throws Exception
	{
		JOptionPane pane = waitFor( "input", () -> {
			JOptionPane shown = showing( JOptionPane.class );
			return shown != null && shown.getWantsInput() ? shown : null;
		} );
		edt( () -> {
			pane.setInputValue( value );
			pane.setValue( JOptionPane.OK_OPTION );
		} );
	}

	/** The report tabs of two modules (a test module's report panel) come once the modules are added to the contract. */
	@Test
	public void t15_moduleReports()
		throws Exception
	{
		sql( "INSERT INTO installed_modules (name, title, pack_client) VALUES ('rtest', 'Reports', 'seltevo.billing.module.contract.reports')" );
		sql( "INSERT INTO module (title, name) VALUES ('R-1', 'rtest'), ('R-2', 'rtest')" );
		JTabbedPane tabs = field( editor, "tabbedPane" );
		edt( () -> tabs.setSelectedIndex( 2 ) );
		ContractPanel_Report report = waitFor( "reports", () -> find( editor, ContractPanel_Report.class, null ) );
		JTabbedPane reports = field( report, "reportTabbedPane" );
		ClientJobs.quiet();
		assertEquals( 0, reports.getTabCount() );

		edt( () -> tabs.setSelectedIndex( 0 ) );
		ContractSubPanel_Modules modules = section( "Модули", ContractSubPanel_Modules.class );
		edt( () -> ClientRobot.<JList<?>>field( modules, "availableList" ).setSelectionInterval( 0, 1 ) );
		press( find( modules, AbstractButton.class, b -> "<< Добавить".equals( b.getText() ) ) );
		waitFor( "report tabs", () -> reports.getTabCount() == 2 && "R-2".equals( reports.getTitleAt( 1 ) ) );
		edt( () -> {
			tabs.setSelectedIndex( 2 );
			reports.setSelectedIndex( 1 );
		} );
		waitFor( "report", () -> find( reports, JLabel.class, l -> ("report " + cid + "/4").equals( l.getText() ) ) );
	}

}
