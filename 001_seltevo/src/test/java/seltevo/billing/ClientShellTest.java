package seltevo.billing;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;
import java.util.stream.Collectors;

import javax.swing.*;
import javax.swing.table.TableColumn;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.module.admin.UserAuth;
import seltevo.billing.module.common.*;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.server.TestServer;

/**
 * Jobs of the desktop client's shell, run as a user runs them: the client is started by its
 * main() against the real test server, logged in through its dialog and driven through its menu.
 * The tests run in name order, one client session for all.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ClientShellTest
{
	private static final String RB = "ru.seltevo.bgbilling.kernel.contract.status.client.setup";
	private static final String USER_HOME = System.getProperty( "user.home" );
	private static File settings;
	private static Thread client;
	private static volatile Integer exitStatus;

	@BeforeClass
	public static void startClient()
		throws Exception
	{
		ClientRobot.startClient();
		settings = ClientRobot.settings;
		client = ClientRobot.client;
	}

	@AfterClass
	public static void stopClient()
		throws Exception
	{
		System.setSecurityManager( null );
		System.setProperty( "user.home", USER_HOME );
		edt( () -> Arrays.stream( Window.getWindows() ).forEach( Window::dispose ) );
		TestServer.stop();
	}

	/** No job may show an error box the test did not expect. */
	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	private static ShellFrame frame()
	{
		return ShellFrame.getFrame();
	}

	private static List<String> tabTitles()
		throws Exception
	{
		return onEdt( () -> Arrays.stream( frame().getTabbedPane().getTabs() ).map( BGTabPanel::getTabTitle ).collect( Collectors.toList() ) );
	}

	/** The main window comes up with its tab pane and hot keys, then the login offers the default server. */
	@Test
	public void t01_start()
		throws Exception
	{
		UserAuth auth = window( UserAuth.class, null );
		assertTrue( frame().isShowing() );
		assertTrue( frame().getTitle(), frame().getTitle().contains( " (вер. " ) );
		assertEquals( 0, frame().getJMenuBar().getMenuCount() );
		InputMap keys = frame().getTabbedPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		assertEquals( "global.add", keys.get( KeyStroke.getKeyStroke( "alt N" ) ) );
		assertEquals( "test", auth.getDbInfo().getDbServerKey() );
		assertEquals( TestServer.URL, auth.getDbInfo().getDBServerURL() );
	}

	/** Login refused: the server's message is shown and the login dialog comes again. */
	@Test
	public void t02_wrongPassword()
		throws Exception
	{
		UserAuth first = window( UserAuth.class, null );
		submit( first, "admin", "wrong" );
		window( UserAuth.class, a -> a != first );
		assertEquals( Arrays.asList( "Неправильный пароль." ), new ArrayList<String>( errors ) );
		errors.clear();
		assertNull( DBInfoManager.getManager().getActiveDBInfo() );
		assertEquals( 0, frame().getJMenuBar().getMenuCount() );
	}

	/** Logging in makes the server active and brings its menu; the start then ends. */
	@Test
	public void t03_login()
		throws Exception
	{
		submit( window( UserAuth.class, null ), "admin", "admin" );
		client.join( 30000 );
		assertFalse( "start finished after login", client.isAlive() );
		seltevo.billing.module.admin.DBInfo active = DBInfoManager.getManager().getActiveDBInfo();
		assertEquals( "test", active.getDbServerKey() );
		assertTrue( DBInfoManager.getManager().isAutorized( active ) );
		menuItem( "О программе" );
		assertTrue( Files.readString( settings.toPath() ).contains( "server.default=test" ) );
	}

	/** About shows the client's version and what the server reports of itself and of each shipped module. */
	@Test
	public void t04_about()
		throws Exception
	{
		click( menuItem( "О программе" ) );
		AboutDialog about = window( AboutDialog.class, d -> "О программе".equals( d.getTitle() ) );
		String server = onEdt( () -> find( about, JTextArea.class, null ).getText() );
		assertTrue( server, server.contains( "java: " ) );
		for( String module : new String[] { "kernel", "load", "voice" } )
		{
			assertTrue( server, server.contains( "\n" + module + ": 1.0, сборка 1 от 17.12.2026 04:17" ) );
		}
		edt( () -> button( about, "close" ).doClick( 0 ) );
		assertFalse( about.isShowing() );
	}

	/** Help opens the help window listing the menu's commands. */
	@Test
	public void t05_help()
		throws Exception
	{
		edt( () -> menuItem( "Справка" ).doClick( 0 ) );
		JFrame help = window( JFrame.class, f -> "Справка".equals( f.getTitle() ) );
		javax.swing.text.Document doc = onEdt( () -> find( help, JEditorPane.class, null ).getDocument() );
		String page = onEdt( () -> doc.getText( 0, doc.getLength() ) );
		assertTrue( page, page.contains( "Закрыть вкладку" ) && page.contains( "О программе" ) );
		edt( () -> help.setVisible( false ) );
	}

	/** After confirmation the client compares its modules with the server's and tells that they match. */
	@Test
	public void t06_update()
		throws Exception
	{
		messages.clear();
		click( menuItem( "Обновить клиент" ) );
		answer( "Вы уверены в необходимости обновления?", JOptionPane.YES_OPTION );
		waitFor( "update result", () -> messages.stream().anyMatch( m -> m.startsWith( "Модули клиента" ) ) );
		assertTrue( messages.toString(), messages.contains( "Модули клиента соответствуют серверу, обновление не требуется." ) );
		// what was compared: the versions the server reads from the modules' client archives
		List<String> server = new ArrayList<String>();
		ru.seltevo.common.XMLUtils.selectElements( TestServer.request( "admin", "admin", "installer", "GetInstalledModules" ), "//item" )
			.forEach( e -> server.add( e.getAttribute( "name" ) + " " + e.getAttribute( "version" ) + " " + e.getAttribute( "build" ) ) );
		assertEquals( Arrays.asList( "kernel 1.0 1", "load 1.0 1", "voice 1.0 1" ), server );
		assertNull( exitStatus );
	}

	/** The selected tab is closed, the others stay. */
	@Test
	public void t07_closeTab()
		throws Exception
	{
		edt( () -> {
			frame().getTabbedPane().addTab( new BGTabPanel( "a", "Вкладка A" ) );
			frame().getTabbedPane().addTab( new BGTabPanel( "b", "Вкладка B" ) );
		} );
		edt( () -> menuItem( "Закрыть вкладку" ).doClick( 0 ) );
		assertEquals( Arrays.asList( "Вкладка A" ), tabTitles() );
	}

	/** Only the tabs the user picks in the dialog are closed. */
	@Test
	public void t08_closeTabs()
		throws Exception
	{
		edt( () -> {
			frame().getTabbedPane().addTab( new BGTabPanel( "b", "Вкладка B" ) );
			frame().getTabbedPane().addTab( new BGTabPanel( "c", "Вкладка C" ) );
		} );
		click( menuItem( "Закрыть вкладки..." ) );
		TabbedClose dialog = window( TabbedClose.class, null );
		edt( () -> {
			find( dialog, JList.class, null ).setSelectedIndices( new int[] { 0, 2 } );
			button( dialog, "ok" ).doClick( 0 );
		} );
		waitFor( "tabs closed", () -> frame().getTabbedPane().getTabCount() == 1 );
		assertEquals( Arrays.asList( "Вкладка B" ), tabTitles() );
	}

	/** The settings tab opens and saves the user's choice to the user's settings file. */
	@Test
	public void t09_settings()
		throws Exception
	{
		edt( () -> menuItem( "Настройка..." ).doClick( 0 ) );
		EditorParameters editor = onEdt( () -> (EditorParameters)frame().getTabbedPane().getSelectedTab() );
		assertEquals( "Настройка...", editor.getTabTitle() );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "minFont" ).setText( "2" );
			button( editor, "ok" ).doClick( 0 );
		} );
		assertTrue( Files.readString( settings.toPath() ).contains( "ru.seltevo.common.client.LookAndFeelUtils.minfont=2" ) );
	}

	private static BGTable table()
		throws Exception
	{
		return onEdt( () -> {
			BGTable table = new BGTable();
			table.init( frame(), "contract.status", 0 );
			table.setHeader( RB, "contract_status_monitor" );
			table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
			JFrame window = new JFrame();
			window.add( new JScrollPane( table ) );
			window.pack();
			return table;
		} );
	}

	/** A table's column layout is saved on the server for the user and a new table gets it back. */
	@Test
	public void t10_tableLayout()
		throws Exception
	{
		BGTable table = table();
		edt( () -> {
			table.getColumnModel().getColumn( 1 ).setPreferredWidth( 200 );
			TableColumn status = table.getColumnModel().getColumn( 3 );
			status.setMinWidth( 0 );
			status.setMaxWidth( 0 );
			table.getColumnModel().moveColumn( 0, 2 );
			table.setSize( table.getPreferredSize() );
			table.doLayout();
			find( table.getTableHeader().getComponentPopupMenu(), JMenuItem.class,
				i -> "Запомнить расположение".equals( i.getText() ) ).doClick( 0 );
		} );

		try( Connection con = TestServer.connection();
			PreparedStatement ps = con.prepareStatement( "SELECT CONCAT_WS('/', u.login, t.widths, t.positions, t.hiddens)"
				+ " FROM user_tables t JOIN user u ON u.id=t.userId WHERE t.table_module=? AND t.table_id=?" ) )
		{
			ps.setString( 1, "contract.status" );
			ps.setString( 2, "contract_status_monitor" );
			ResultSet rs = ps.executeQuery();
			assertTrue( "layout row saved", rs.next() );
			assertEquals( "admin/60,200,250,110,90,90,90/1,2,0,3,4,5,6/0,0,0,1,0,0,0", rs.getString( 1 ) );
		}

		// The client keeps layouts it has seen; forget them as a new start of the client would.
		ClientRobot.<Map<?, ?>>field( BGTable.class, "layouts" ).clear();
		BGTable again = table();
		List<Integer> loaded = onEdt( () -> Arrays.asList( again.convertColumnIndexToView( 0 ),
			again.getColumnModel().getColumn( again.convertColumnIndexToView( 1 ) ).getPreferredWidth(),
			again.getColumnModel().getColumn( again.convertColumnIndexToView( 3 ) ).getMaxWidth() ) );
		assertEquals( "view index of column 0, width of 1, max width of 3", Arrays.asList( 2, 200, 0 ), loaded );
	}

	/** Quit saves the user's settings and ends the client with status 0. */
	@Test
	public void t11_quit()
		throws Exception
	{
		frame().getSetupData().getUserConfig().set( "test.quit", "saved" );
		// The exit is stopped here so that the test run goes on.
		System.setSecurityManager( new SecurityManager()
		{
			@Override
			public void checkPermission( Permission perm )
			{
			}

			@Override
			public void checkExit( int status )
			{
				exitStatus = status;
				throw new SecurityException( "exit " + status );
			}
		} );
		edt( () -> menuItem( "Выход" ).doClick( 0 ) );
		assertEquals( Integer.valueOf( 0 ), exitStatus );
		assertTrue( Files.readString( settings.toPath() ).contains( "test.quit=saved" ) );
		errors.removeIf( e -> e.contains( "exit 0" ) );
	}
}
