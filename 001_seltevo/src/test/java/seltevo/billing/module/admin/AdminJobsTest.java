package seltevo.billing.module.admin;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.util.*;

import javax.swing.*;

import seltevo.billing.ClientRobot;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.admin.bgsecure.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.server.TestServer;

/**
 * Administration jobs from the running client's menu against the test server.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class AdminJobsTest
	extends ClientJobs
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		TestServer.start();
		// the kernel's settings: query log and rights check on, a pattern of payment registers
		// (lines "number;contract title;sum")
		TestServer.request( "admin", "admin", "service", "UpdateModuleConfig", "mid", "0", "title", "test", "config", "bgsecure.log=1\nbgsecure.check=1\n"
			+ "payment.load.pattern.1=Bank\npayment.load.pattern.1.payment_type=1\npayment.load.pattern.1.regexp=^([^;]+);([^;]+);([^;\\s]+)\n"
			+ "payment.load.pattern.1.position_id=1\npayment.load.pattern.1.position_sum=3\npayment.load.pattern.1.search.1.pos=2\n"
			+ "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtp() + "\n" );
		TestServer.request( "admin", "admin", "service", "SetModuleConfig", "mid", "0", "config_id", "1" );
		login();
	}

	/** Letters the mail server stand-in of the test received (one connection). */
	private static final StringBuffer mail = new StringBuffer();

	private static int smtp()
		throws Exception
	{
		java.net.ServerSocket server = new java.net.ServerSocket( 0 );
		Thread thread = new Thread( () -> {
			try( java.net.Socket socket = server.accept();
				java.io.BufferedReader in = new java.io.BufferedReader( new java.io.InputStreamReader( socket.getInputStream(), "ISO-8859-1" ) );
				java.io.PrintStream out = new java.io.PrintStream( socket.getOutputStream(), true ) )
			{
				out.print( "220 test\r\n" );
				boolean data = false;
				for( String line; (line = in.readLine()) != null && !line.startsWith( "QUIT" ); )
				{
					if( data && !line.equals( "." ) )
						mail.append( line ).append( '\n' );
					else
					{
						out.print( (data = line.startsWith( "DATA" )) ? "354 go\r\n" : "250 ok\r\n" );
					}
				}
				out.print( "221 bye\r\n" );
			}
			catch( java.io.IOException e )
			{
			}
		} );
		thread.setDaemon( true );
		thread.start();
		return server.getLocalPort();
	}

	/** A private field that the object's superclass declares. */
	@SuppressWarnings( "unchecked" )
	private static <T> T inherited( Object object, String name )
		throws Exception
	{
		java.lang.reflect.Field field = object.getClass().getSuperclass().getDeclaredField( name );
		field.setAccessible( true );
		return (T)field.get( object );
	}

	private static List<String> column( BGTable table, int col )
	{
		List<String> result = new ArrayList<String>();
		for( int row = 0; row < table.getRowCount(); row++ )
			result.add( String.valueOf( table.getValueAt( row, col ) ) );
		return result;
	}

	/**
	 * The query log shows the requests the client made (the menu's load among them), and,
	 * found by their logged parameter, the load module's actions with their titles.
	 */
	@Test
	public void t04_queryLog()
		throws Exception
	{
		menu( "Журнал запросов" );
		QueryLogViewer viewer = tab( QueryLogViewer.class );
		click( button( viewer, "Вывести" ) );
		BGTable table = field( viewer, "table" );
		waitFor( "query log rows", () -> table.getRowCount() > 0 );
		assertTrue( column( table, 1 ).toString(), column( table, 1 ).contains( "Администратор" ) );

		edt( () -> {
			ClientRobot.<JTextField>field( viewer, "parameter" ).setText( "module" );
			ClientRobot.<JTextField>field( viewer, "value" ).setText( "load" );
		} );
		click( button( viewer, "Вывести" ) );
		waitFor( "load actions", () -> column( table, 5 ).contains( "load - DeleteSource" ) );
		List<String> actions = column( table, 5 );
		Collections.sort( actions );
		assertEquals( "[load - DeleteSource, load - SourceInfo, load - UpdateSource, load - UpdateSource]", actions.toString() );
		assertEquals( "[Загрузка данных]", new HashSet<String>( column( table, 4 ) ).toString() );
	}

	/** The error journal's periodic tab shows the alarm the server's licence check wrote at its start, with its text. */
	@Test
	public void t06_errorLog()
		throws Exception
	{
		menu( "Журнал ошибок" );
		ErrorLogViewer viewer = tab( ErrorLogViewer.class );
		PeriodicErrorViewerPanel periodic = field( viewer, "periodicPanel" );
		BGTable table = inherited( periodic, "table" );
		waitFor( "periodic errors", () -> table.getRowCount() > 0 );
		assertTrue( column( table, 2 ).toString(), column( table, 2 ).get( 0 ).contains( "лиценз" ) );
		edt( () -> table.setRowSelectionInterval( 0, 0 ) );
		JTextArea text = inherited( periodic, "message" );
		waitFor( "error text", () -> text.getText().length() > 0 );
	}

	/** "ok", or the message of the error the user's request got (admin logs in with its own password, others with secret1). */
	private static String status( String user, String module, String action, String... params )
		throws Exception
	{
		org.w3c.dom.Document doc = TestServer.request( user, "admin".equals( user ) ? "admin" : "secret1", module, action, params );
		String status = doc.getDocumentElement().getAttribute( "status" );
		return "error".equals( status ) ? ru.seltevo.common.Utils.getMessage( doc ) : "ok";
	}

	/**
	 * Opens "Пользователи и права" in a new tab (its editors list the groups and module actions
	 * there are now) and the editor of the user with this login.
	 */
	private static UserEditor editUserInNewTab( String login )
		throws Exception
	{
		edt( () -> {
			seltevo.billing.module.contract.ContractTabbedPane tabs = seltevo.billing.ShellFrame.getFrame().getTabbedPane();
			tabs.getTabList().stream().filter( AdminPanel.class::isInstance ).forEach( tabs::remove );
		} );
		menu( "Пользователи и права" );
		UserManager users = find( tab( AdminPanel.class ), UserManager.class, null );
		BGTable table = field( users, "table" );
		waitFor( "users", () -> column( table, 1 ).contains( login ) );
		int row = column( table, 1 ).indexOf( login );
		edt( () -> table.setRowSelectionInterval( row, row ) );
		edt( users::editItem );
		UserEditor editor = find( users, UserEditor.class, null );
		waitFor( "user editor", editor::isShowing );
		return editor;
	}

	/** A user made in the editor with one right; the right holds, another action is refused with the code's message. */
	@Test
	public void t01_user()
		throws Exception
	{
		menu( "Пользователи и права" );
		AdminPanel panel = tab( AdminPanel.class );
		UserManager users = find( panel, UserManager.class, null );
		edt( users::newItem );
		UserEditor editor = find( users, UserEditor.class, null );
		waitFor( "user editor", editor::isShowing );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "userLogin" ).setText( "oper" );
			ClientRobot.<JTextField>field( editor, "userName" ).setText( "Оператор" );
			ClientRobot.<JPasswordField>field( editor, "userPassword1" ).setText( "secret1" );
			ClientRobot.<JPasswordField>field( editor, "userPassword2" ).setText( "secret1" );
			ClientRobot.<ActionsPanel>field( editor, "actionsPanel" ).setActions( "0_5" );
		} );
		click( button( editor, "ok" ) );
		waitFor( "editor closed", () -> !editor.isShowing() );
		assertEquals( "ok", status( "oper", "admin", "ContractParameters" ) );
		assertEquals( "Действие \"Основной модуль: admin - SQLEditorBaseList\" запрещено!", status( "oper", "admin", "SQLEditorBaseList" ) );
	}

	/** A group made with a right, given to the user; the user may then do what the group may. */
	@Test
	public void t02_group()
		throws Exception
	{
		AdminPanel panel = tab( AdminPanel.class );
		GroupManager groups = find( panel, GroupManager.class, null );
		edt( () -> ClientRobot.<JTabbedPane>field( panel, "tabbedPane" ).setSelectedComponent( groups ) );
		edt( groups::newItem );
		GroupEditor editor = find( groups, GroupEditor.class, null );
		waitFor( "group editor", editor::isShowing );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "titleTF" ).setText( "Операторы" );
			ClientRobot.<ActionsPanel>field( editor, "actionsPanel" ).setActions( "0_51" );
		} );
		List<JButton> saves = new ArrayList<JButton>();
		find( editor, JButton.class, b -> "Сохранить".equals( b.getText() ) && !saves.add( b ) );
		for( JButton save : saves )
			edt( () -> save.doClick( 0 ) );
		assertEquals( "0_51", ru.seltevo.common.XMLUtils.getElement( TestServer.request( "admin", "admin", "admin.bgsecure", "GetGroup", "id", editor.getID() ), "group" ).getAttribute( "actions" ) );

		// the group given to the user in the user's editor of a new tab (an editor lists the groups it found when first shown)
		UserEditor userEditor = editUserInNewTab( "oper" );
		edt( () -> ClientRobot.<seltevo.billing.module.common.BGControlPanelListSelect>field( userEditor, "groupListPanel" ).setListValues( editor.getID() ) );
		click( button( userEditor, "ok" ) );
		waitFor( "editor closed", () -> !userEditor.isShowing() );
		assertEquals( "ok", status( "oper", "admin", "SQLEditorBaseList" ) );
	}

	/**
	 * t01_user and t02_group over the shipped modules (rights check on): a load and a voice instance made in
	 * "Модули и услуги"; admin adds, lists and deletes load's sources and lists the voice maps; a new
	 * user editor lists both catalogues, and the user given load's "SourceInfo" there sees the
	 * sources and is refused adding one.
	 */
	@Test
	public void t03_moduleRights()
		throws Exception
	{
		menu( "Модули и услуги" );
		EditorModuleAndService modules = field( tab( EditorModuleAndServiceTabPanel.class ), "panel" );
		ModuleJobsTest.newModule( modules, "Загрузка данных", "Загрузка данных" );
		ModuleJobsTest.newModule( modules, "Телефония", "Телефония" );
		String load = TestServer.value( "SELECT id FROM module WHERE name='load'" );
		String voice = TestServer.value( "SELECT id FROM module WHERE name='voice'" );
		assertEquals( "ok", status( "admin", "tariff.voice", "Map", "mid", voice ) );
		assertEquals( "ok", status( "admin", "load", "UpdateSource", "mid", load, "id", "new", "title", "Поток", "type", "2", "path", "/tmp/flow" ) );
		String source = TestServer.value( "SELECT id FROM source" );

		// a new tab of the rights, whose editors list the actions of the modules there are now
		UserEditor editor = editUserInNewTab( "oper" );
		ActionsPanel actions = field( editor, "actionsPanel" );
		javax.swing.tree.DefaultMutableTreeNode root = field( actions, "rootNode" );
		List<String> nodes = new ArrayList<String>();
		for( int i = 0; i < root.getChildCount(); i++ )
			nodes.add( String.valueOf( root.getChildAt( i ) ) );
		assertEquals( Arrays.asList( "Основной модуль", "Загрузка данных", "Телефония" ), nodes );
		edt( () -> actions.setActions( "0_5," + load + "_13" ) );
		click( button( editor, "ok" ) );
		waitFor( "editor closed", () -> !editor.isShowing() );
		assertEquals( "Поток", ru.seltevo.common.XMLUtils.getElement( TestServer.request( "oper", "secret1", "load", "SourceInfo", "mid", load ), "row" ).getAttribute( "title" ) );
		assertEquals( "Действие \"Загрузка данных: load - UpdateSource\" запрещено!",
			status( "oper", "load", "UpdateSource", "mid", load, "id", "new", "title", "Поток 2", "type", "2", "path", "/tmp/flow2" ) );
		assertEquals( "ok", status( "admin", "load", "DeleteSource", "mid", load, "id", source ) );
		assertEquals( "0", TestServer.value( "SELECT COUNT(*) FROM source" ) );
	}

	/** An SQL query runs and shows its rows (numbers and Cyrillic text as stored); it is saved as a template. */
	@Test
	public void t07_sqlEditor()
		throws Exception
	{
		menu( "SQL-редактор" );
		SQLEditor editor = tab( SQLEditor.class );
		edt( () -> ClientRobot.<JTextArea>field( editor, "text" ).setText( "SELECT id, login, name FROM user ORDER BY id" ) );
		click( button( editor, "execute" ) );
		BGTable table = field( editor, "table" );
		waitFor( "result rows", () -> table.getRowCount() == 2 );
		assertEquals( Arrays.asList( "1", "2" ), column( table, 0 ) );
		assertEquals( Arrays.asList( "admin", "oper" ), column( table, 1 ) );
		assertEquals( "Администратор", column( table, 2 ).get( 0 ) );
		edt( () -> ClientRobot.<JTextField>field( editor, "sqlTemplateTitle" ).setText( "Логины" ) );
		click( ClientRobot.<JButton>field( editor, "sqlSaveButton" ) );
		waitFor( "saved", () -> messages.contains( "Шаблон сохранен!" ) );
		assertEquals( "SELECT id, login, name FROM user ORDER BY id", TestServer.value( "SELECT text FROM sql_template WHERE title='Логины'" ) );
	}

	/** A task made in the scheduler's editor from the kernel's shipped classes is listed and put to run at once. */
	@Test
	public void t08_scheduledTask()
		throws Exception
	{
		menu( "Планировщик заданий" );
		ScheduledTasks tasks = tab( ScheduledTasks.class );
		ScheduledTasksPanel panel = field( tasks, "taskPanel" );
		// as in t10_clusterDb: the list's load from hiding the editor ends before the new task is saved
		quiet();
		edt( tasks::newItem );
		TaskEditorPanel editor = field( panel, "editor" );
		waitFor( "task editor", editor::isShowing );
		edt( () -> {
			assertEquals( 9, editor.procName.getItemCount() );
			editor.procName.setSelectedIndex( 1 );
			ClientRobot.<JTextField>field( editor, "min" ).setText( "30" );
		} );
		click( button( editor, "ok" ) );
		BGTable table = field( panel, "tableTasks" );
		waitFor( "task listed", () -> column( table, 1 ).contains( "Задача установки статусов договоров" ) );
		assertEquals( "30", column( table, 8 ).get( 0 ) );

		edt( () -> table.setRowSelectionInterval( 0, 0 ) );
		click( (JMenuItem)table.getPopupMenu().getComponent( table.getPopupMenu().getComponentCount() - 1 ) );
		answer( "Выполнить сейчас?", JOptionPane.YES_OPTION );
		waitFor( "queued", () -> messages.stream().anyMatch( m -> m.endsWith( "Задание \"Задача установки статусов договоров\" поставлено на выполнение" ) ) );
	}

	/** The scheduler's state tab shows the task put to run. */
	@Test
	public void t09_schedulerQueue()
		throws Exception
	{
		ScheduledTasks tasks = tab( ScheduledTasks.class );
		edt( () -> ClientRobot.<JTabbedPane>field( tasks, "tabPanel" ).setSelectedIndex( 1 ) );
		edt( tasks::setData );
		BGTable queue = field( field( tasks, "taskList" ), "tableHardTasks" );
		waitFor( "queue", () -> queue.getRowCount() > 0 );
	}

	/**
	 * A cluster database (a second base made from the schema, with a user of its own) is
	 * registered with the user and password typed for it; the query log placed in it from today
	 * gets the new rows there, not in the main base.
	 */
	@Test
	public void t10_clusterDb()
		throws Exception
	{
		String archive = TestServer.DB + "_archive";
		TestServer.createDatabase( archive );
		TestServer.execute( "CREATE OR REPLACE USER 'archive'@'%' IDENTIFIED BY 'arch1ve'", "GRANT ALL ON " + archive + ".* TO 'archive'@'%'" );
		menu( "Базы данных кластера" );
		seltevo.billing.module.admin.clusterdb.ClusterDBAgent agent = tab( seltevo.billing.module.admin.clusterdb.ClusterDBAgent.class );
		JTabbedPane tabs = field( agent, "tabbedPane" );
		java.awt.Component dbPanel = tabs.getComponentAt( 0 );
		// the list's second load (from hiding the editor) may still show its box, and its older answer would hide the new row
		quiet();
		edt( agent::newItem );
		Object editor = field( dbPanel, "editor" );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "dbTitle" ).setText( "Архив" );
			ClientRobot.<JTextField>field( editor, "dbUrl" ).setText( TestServer.DB_URL + "_archive" );
			ClientRobot.<JTextField>field( editor, "dbUser" ).setText( "archive" );
			ClientRobot.<JTextField>field( editor, "dbPassword" ).setText( "arch1ve" );
		} );
		click( button( (java.awt.Container)editor, "ok" ) );
		BGTable dbTable = field( dbPanel, "table" );
		waitFor( "database listed", () -> column( dbTable, 1 ).contains( "Архив" ) );
		assertEquals( "archive/arch1ve", TestServer.value( "SELECT CONCAT(user, '/', pswd) FROM cluster_db" ) );

		edt( () -> tabs.setSelectedIndex( 1 ) );
		Object tables = tabs.getComponentAt( 1 );
		edt( () -> ru.seltevo.bgbilling.client.util.ClientUtils.setComboBoxSelection( ClientRobot.<JComboBox<?>>field( tables, "dbtSelectedModule" ), "0" ) );
		edt( agent::newItem );
		Object tableEditor = field( tables, "editor" );
		waitFor( "table editor", ((java.awt.Component)tableEditor)::isShowing );
		edt( () -> {
			ClientRobot.<JComboBox<?>>field( tableEditor, "dbtTablesPrefix" ).setSelectedIndex( 0 );
			ClientRobot.<seltevo.billing.module.common.BGControlPanelPeriod>field( tableEditor, "dbtPeriod" ).setDateString1( new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) );
		} );
		click( button( (java.awt.Container)tableEditor, "ok" ) );
		BGTable placed = field( tables, "table" );
		waitFor( "table placed", () -> column( placed, 1 ).contains( "bgs_query_log" ) );
		assertEquals( "Архив", column( placed, 2 ).get( 0 ) );

		String log = ru.seltevo.bgbilling.server.util.ServerUtils.getMonthTableName( "bgs_query_log", new Date() );
		String before = TestServer.value( "SELECT COUNT(*) FROM " + log );
		TestServer.request( "admin", "admin", "admin", "UserInfo" );
		assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM " + archive + "." + log + " WHERE query LIKE '%UserInfo%'" ) );
		assertEquals( before, TestServer.value( "SELECT COUNT(*) FROM " + log ) );

		// a row there carries the titles of the contract and the module, which the main base holds, and the viewer shows them
		String cid = ru.seltevo.common.XMLUtils.getElement( TestServer.request( "admin", "admin", "contract", "NewContract", "pattern_id", "0",
			"date", "01.01.2026", "title", "K-1" ), "contract" ).getAttribute( "id" );
		TestServer.request( "admin", "admin", "load", "SourceInfo", "mid", TestServer.value( "SELECT id FROM module WHERE name='load'" ), "cid", cid );
		assertEquals( "K-1|Загрузка данных", TestServer.value( "SELECT CONCAT(c_title, '|', m_title) FROM " + archive + "." + log + " WHERE cid=" + cid ) );
		menu( "Журнал запросов" );
		QueryLogViewer viewer = tab( QueryLogViewer.class );
		edt( () -> {
			ClientRobot.<JTextField>field( viewer, "contracts" ).setText( cid );
			ClientRobot.<JTextField>field( viewer, "parameter" ).setText( "" );
		} );
		click( button( viewer, "Вывести" ) );
		BGTable rows = field( viewer, "table" );
		waitFor( "contract's row", () -> column( rows, 3 ).equals( Arrays.asList( "K-1" ) ) );
		assertEquals( "Загрузка данных", column( rows, 4 ).get( 0 ) );
	}

	/**
	 * In the number resource manager of module 1 (its tables made as the module's install
	 * would) a category is made and two numbers opened in it; opening one again is refused with
	 * the code's message; a number's use history shows.
	 */
	@Test
	public void t11_numberResources()
		throws Exception
	{
		TestServer.execute( "CREATE TABLE number_resource_category_1 (id INT AUTO_INCREMENT PRIMARY KEY, parent_id INT NOT NULL DEFAULT 0, title VARCHAR(255), comment TEXT)" );
		TestServer.execute( "CREATE TABLE number_resource_1 (id INT AUTO_INCREMENT PRIMARY KEY, date1 DATE, date2 DATE, category_id INT NOT NULL, number VARCHAR(50))" );
		TestServer.execute( "CREATE TABLE number_resource_use_1 (resource_id INT, cid INT, date1 DATE, date2 DATE, date_reserve DATE, comment VARCHAR(255), reserve_user_id INT)" );
		seltevo.billing.module.admin.resource.NumberResourceManager manager = onEdt( () -> {
			seltevo.billing.module.admin.resource.NumberResourceManager panel = new seltevo.billing.module.admin.resource.NumberResourceManager();
			panel.init( seltevo.billing.ShellFrame.getFrame(), "admin.resource", 1 );
			JDialog dialog = new JDialog( seltevo.billing.ShellFrame.getFrame(), "Номера" );
			dialog.add( panel );
			dialog.setSize( 1000, 600 );
			dialog.setVisible( true );
			panel.setData();
			return panel;
		} );
		seltevo.billing.module.admin.resource.ResourceCategoriesTreePanel tree = inherited( manager, "categoriesTree" );
		edt( tree::newItem );
		JPanel categoryEditor = waitFor( "category editor", () -> find( tree, seltevo.billing.module.admin.resource.CategoryEditor.class, JPanel::isShowing ) );
		edt( () -> ClientRobot.<JTextField>field( categoryEditor, "title" ).setText( "Городские" ) );
		click( button( categoryEditor, "ok" ) );
		waitFor( "category", () -> tree.getTree().getRowCount() == 2 );
		edt( () -> tree.getTree().getTree().setSelectionRow( 1 ) );

		JPanel add = field( manager, "resourceAddEditor" );
		for( int i = 0; i < 2; i++ )
		{
			edt( manager::newItem );
			edt( () -> ClientRobot.<JTextField>field( manager, "numbers" ).setText( "5550100-5550101" ) );
			click( button( add, "ok" ) );
			waitFor( "numbers added", () -> !add.isShowing() || !errors.isEmpty() );
		}
		assertEquals( errors.toString(), 1, errors.size() );
		assertTrue( errors.get( 0 ).endsWith( "Номер 5550100 уже существует на указанную дату" ) );
		errors.clear();
		BGTable table = inherited( manager, "table" );
		waitFor( "two numbers", () -> column( table, 1 ).equals( Arrays.asList( "5550100", "5550101" ) ) );
		assertEquals( "Городские", TestServer.value( "SELECT c.title FROM number_resource_1 r JOIN number_resource_category_1 c ON c.id=r.category_id LIMIT 1" ) );

		// a number the server itself (user 0) keeps in reserve is listed with who reserved it
		TestServer.execute( "INSERT INTO number_resource_use_1 (resource_id, cid, date1, date2, date_reserve, comment, reserve_user_id) "
			+ "SELECT id, 0, '2020-01-01', '2020-02-01', '2099-01-01', 'под заказ', 0 FROM number_resource_1 WHERE number='5550101'" );
		edt( () -> ClientRobot.<JComboBox<?>>field( manager, "numberStatusCb" ).setSelectedIndex( 4 ) );
		click( find( manager, JButton.class, b -> "Вывести".equals( b.getText() ) ) );
		waitFor( "reserved number", () -> column( table, 1 ).equals( Arrays.asList( "5550101" ) ) );
		assertTrue( column( table, 4 ).get( 0 ), column( table, 4 ).get( 0 ).endsWith( "под заказ ( зарезервировал Система)" ) );

		// the period change (as the manager sends it) may not leave a use outside; the move to another category
		String id = TestServer.value( "SELECT id FROM number_resource_1 WHERE number='5550101'" );
		org.w3c.dom.Document refused = TestServer.request( "admin", "admin", "admin.resource", "NumberResourcePeriodChange", "mid", "1", "ids", id, "date1", "01.03.2020", "date2", "" );
		assertTrue( ru.seltevo.common.Utils.getMessage( refused ).endsWith( "Использования ресурса 5550101 выходят за его период!" ) );
		TestServer.request( "admin", "admin", "admin.resource", "NumberResourcePeriodChange", "mid", "1", "ids", id, "date1", "01.12.2019", "date2", "" );
		assertEquals( "2019-12-01", TestServer.value( "SELECT date1 FROM number_resource_1 WHERE id=" + id ) );
		TestServer.request( "admin", "admin", "admin.resource", "NumberResourceCategoryChange", "mid", "1", "ids", id, "category_id", "0" );
		assertEquals( "0", TestServer.value( "SELECT category_id FROM number_resource_1 WHERE id=" + id ) );

		// a number opened from a date before its open-ended resource (opened today) would overlap it: refused too
		org.w3c.dom.Document earlier = TestServer.request( "admin", "admin", "admin.resource", "NumberResourceAdd", "mid", "1", "category_id", "0",
			"numbers", "5550100", "date", "01.01.2019" );
		assertTrue( ru.seltevo.common.Utils.getMessage( earlier ).endsWith( "Номер 5550100 уже существует на указанную дату" ) );
		assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM number_resource_1 WHERE number='5550100'" ) );

		seltevo.billing.module.admin.resource.ResourceUseHistory history = inherited( manager, "historyPanel" );
		edt( () -> {
			history.setID( table.getRowID( 0, null ) );
			history.setData();
		} );
	}

	/** A news item is written in the news editor and listed. */
	@Test
	public void t12_news()
		throws Exception
	{
		menu( "Новости" );
		seltevo.billing.module.news.NewsEditor editor = tab( seltevo.billing.module.news.NewsEditor.class );
		edt( editor::newItem );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "newsTitle" ).setText( "Работы на сети" );
			ClientRobot.<JTextArea>field( editor, "source" ).setText( "Ночью связь прервётся." );
		} );
		click( button( editor, "ok" ) );
		JList<?> list = field( editor, "newsList" );
		waitFor( "news listed", () -> list.getModel().getSize() == 1 && list.getModel().getElementAt( 0 ).toString().contains( "Работы на сети" ) );
		assertEquals( "Ночью связь прервётся.", TestServer.value( "SELECT txt FROM news" ) );
	}

	/** A payment register file is loaded by its pattern, processed into a payment and rolled back. */
	@Test
	public void t13_paymentRegister()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract (title, date1) VALUES ('R-1', '2020-01-01')" );
		TestServer.execute( "INSERT INTO contract_payment_types (title) VALUES ('Банк')" );
		java.io.File file = java.io.File.createTempFile( "register", ".txt" );
		java.nio.file.Files.writeString( file.toPath(), "# bank register\n1001;R-1;150.00\n" );

		menu( "Реестры платежей" );
		seltevo.billing.module.integration.RegistryLoadTabPanel tabs = tab( seltevo.billing.module.integration.RegistryLoadTabPanel.class );
		seltevo.billing.module.integration.RegistryLoad load = find( tabs, seltevo.billing.module.integration.PaymentLoad.class, null );
		JTextField path = find( (java.awt.Container)inherited( load, "selectFilePanel" ), JTextField.class, null );
		seltevo.billing.module.common.BGControlPanelDateNoB date = inherited( load, "datePanel" );
		JTextField title = inherited( load, "title_TF" );
		edt( () -> {
			path.setText( file.getPath() );
			date.setDateCalendar( new GregorianCalendar() );
			title.setText( "Выписка" );
		} );
		click( find( load, JButton.class, b -> "Загрузить".equals( b.getText() ) ) );
		BGTable registers = inherited( load, "registersTable" );
		BGTable items = inherited( load, "registerItemsTable" );
		waitFor( "register loaded", () -> column( items, 0 ).equals( Arrays.asList( "1001" ) ) );
		assertEquals( "R-1 ()", column( items, 2 ).get( 0 ) );

		edt( () -> registers.setRowSelectionInterval( 0, 0 ) );
		click( find( load, JButton.class, b -> "Провести реестр".equals( b.getText() ) ) );
		answer( "Провести реестр?", JOptionPane.YES_OPTION );
		waitFor( "processed", () -> messages.contains( "Реестр проведен" ) );
		// the list is reloaded when the message box closes, which clears a selection made before
		quiet();
		assertEquals( "150.00", TestServer.value( "SELECT summa FROM contract_payment WHERE cid=(SELECT id FROM contract WHERE title='R-1')" ) );
		assertEquals( "150.00", TestServer.value( "SELECT summa2 FROM contract_balance WHERE cid=(SELECT id FROM contract WHERE title='R-1')" ) );

		edt( () -> registers.setRowSelectionInterval( 0, 0 ) );
		click( find( load, JButton.class, b -> "Откатить реестр".equals( b.getText() ) ) );
		answer( "Откатить реестр?", JOptionPane.YES_OPTION );
		waitFor( "rolled back", () -> messages.contains( "Произведен откат реестра" ) );
		assertNull( TestServer.value( "SELECT summa FROM contract_payment" ) );
	}

	/** A DBF file made here is shown in the viewer and exported to CSV. */
	@Test
	public void t14_dbfViewer()
		throws Exception
	{
		com.linuxense.javadbf.DBFField name = new com.linuxense.javadbf.DBFField();
		name.setName( "NAME" );
		name.setDataType( com.linuxense.javadbf.DBFField.FIELD_TYPE_C );
		name.setFieldLength( 20 );
		com.linuxense.javadbf.DBFField sum = new com.linuxense.javadbf.DBFField();
		sum.setName( "SUMMA" );
		sum.setDataType( com.linuxense.javadbf.DBFField.FIELD_TYPE_N );
		sum.setFieldLength( 10 );
		sum.setDecimalCount( 2 );
		com.linuxense.javadbf.DBFWriter writer = new com.linuxense.javadbf.DBFWriter();
		writer.setCharactersetName( "Cp1251" );
		writer.setFields( new com.linuxense.javadbf.DBFField[] { name, sum } );
		writer.addRecord( new Object[] { "Иванов", 150.5 } );
		java.io.File dbf = java.io.File.createTempFile( "pay", ".dbf" );
		try( java.io.FileOutputStream out = new java.io.FileOutputStream( dbf ) )
		{
			writer.write( out );
		}

		menu( "Просмотр DBF" );
		ru.seltevo.bgbilling.kernel.util.dbfviewer.client.DBFViewer viewer = tab( ru.seltevo.bgbilling.kernel.util.dbfviewer.client.DBFViewer.class );
		edt( () -> {
			find( ClientRobot.<java.awt.Container>field( viewer, "selectFile" ), JTextField.class, null ).setText( dbf.getPath() );
			ClientRobot.<JTextField>field( viewer, "encoding" ).setText( "Cp1251" );
		} );
		click( find( viewer, JButton.class, b -> "Открыть".equals( b.getText() ) ) );
		JTable table = field( viewer, "table" );
		waitFor( "dbf rows", () -> table.getRowCount() == 1 );
		assertEquals( Arrays.asList( "Иванов", "150.50" ), Arrays.asList( table.getValueAt( 0, 0 ), table.getValueAt( 0, 1 ) ) );

		java.io.File csv = new java.io.File( dbf.getPath() + ".csv" );
		click( find( viewer, JButton.class, b -> "Сохранить в ...".equals( b.getText() ) ) );
		JFileChooser chooser = find( window( JDialog.class, d -> find( d, JFileChooser.class, null ) != null ), JFileChooser.class, null );
		edt( () -> {
			chooser.setSelectedFile( csv );
			chooser.approveSelection();
		} );
		waitFor( "csv", () -> csv.length() > 0 );
		assertEquals( "Иванов;150.50\n", java.nio.file.Files.readString( csv.toPath() ) );
	}

	/**
	 * The web cabinet's request log (a row in the form WebExecuter writes; nothing in the
	 * tree logs a subscriber in, so no request of this server gets there) and its logons (written
	 * by LogonManager) show in the web log viewer.
	 */
	@Test
	public void t05_webLog()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract (title, date1) VALUES ('W-1', '2020-01-01')" );
		String table = ru.seltevo.bgbilling.server.util.ServerUtils.getMonthTableName( "web_query_log", new Date() );
		TestServer.execute( "CREATE TABLE " + table + " (dtime DATETIME NOT NULL, cid INT NOT NULL, ip VARCHAR(20) NOT NULL, mid INT NOT NULL, query TEXT NOT NULL, "
			+ "c_title VARCHAR(150) NOT NULL, m_title VARCHAR(150) NOT NULL)" );
		TestServer.execute( "INSERT INTO " + table + " SELECT NOW(), id, '10.0.0.7', 0, 'action=ShowBalance', title, '' FROM contract WHERE title='W-1'" );
		try( java.sql.Connection con = TestServer.connection() )
		{
			new seltevo.billing.server.contract.logon.LogonManager( con ).saveLogonOk( Integer.parseInt( TestServer.value( "SELECT id FROM contract WHERE title='W-1'" ) ), "10.0.0.7", "s1", "0" );
		}

		menu( "Журнал веб-запросов" );
		WebLogViewer viewer = tab( WebLogViewer.class );
		BGTable rows = field( viewer, "table" );
		JButton show = find( viewer, JButton.class, b -> "Вывести".equals( b.getText() ) );
		click( show );
		waitFor( "web requests", () -> column( rows, 4 ).equals( Arrays.asList( "action=ShowBalance" ) ) );
		assertEquals( "W-1", column( rows, 1 ).get( 0 ) );
		edt( () -> ClientRobot.<JComboBox<?>>field( viewer, "logType" ).setSelectedIndex( 1 ) );
		click( show );
		waitFor( "logons", () -> column( rows, 3 ).equals( Arrays.asList( "s1" ) ) );
	}

	/** A letter written in the mail agent reaches the mail server. */
	@Test
	public void t15_mailAgent()
		throws Exception
	{
		menu( "Почтовый агент" );
		seltevo.billing.module.mail.MailAgent agent = tab( seltevo.billing.module.mail.MailAgent.class );
		edt( () -> {
			ClientRobot.<JTextField>field( agent, "to" ).setText( "oper@example.org" );
			ClientRobot.<JTextField>field( agent, "subject" ).setText( "Test" );
			ClientRobot.<JTextArea>field( agent, "text" ).setText( "Hello" );
		} );
		click( find( agent, JButton.class, b -> "Отправить".equals( b.getText() ) ) );
		waitFor( "sent", () -> messages.contains( "Письмо отправлено" ) );
		assertTrue( mail.toString(), mail.toString().contains( "To: oper@example.org" ) && mail.toString().contains( "Hello" ) );
	}
}
