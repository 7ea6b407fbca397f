package seltevo.billing.server.task;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMessage;

import org.junit.*;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.TestServer;

/**
 * The command-line programs started by their main() in the server's working folder with its settings,
 * and the scheduler's tasks run by the scheduler itself; mail goes to a GreenMail server on the test's SMTP port.
 * Tests run in name order: t01 starts the scheduler, t02-t10 check what its tasks did, t11 stops it, t12-t18 run the other programs.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ProgramJobsTest
{
	private static final String PORT = "-p" + (TestServer.HTTP_PORT + 1000);
	private static final GreenMail mail = new GreenMail( new ServerSetup( TestServer.SMTP_PORT, "0.0.0.0", ServerSetup.PROTOCOL_SMTP ) );
	private static Connection db;
	private static Process scheduler;

	@BeforeClass
	public static void start()
		throws Exception
	{
		TestServer.start();
		mail.start();
		// all the tasks start at once, in a thread each
		Files.writeString( new File( "target/server-test/data/data.properties" ).toPath(), "\nscheduler.periodic.thread.count=10\nserver.xslt=webroot/xsl/\n", StandardOpenOption.APPEND );
		db = TestServer.connection();
		TestServer.execute( "INSERT INTO contract (id, title, date1, date2, gr, closesumma) VALUES (1, 'c1', CURDATE(), NULL, 0, -100),"
			+ " (2, 'old', CURDATE() - INTERVAL 3 YEAR, CURDATE() - INTERVAL 2 YEAR, 1, 0), (3, 'recent', CURDATE() - INTERVAL 3 YEAR, CURDATE() - INTERVAL 1 MONTH, 1, 0)",
			"INSERT INTO contract_delete_time (name, time, gr) VALUES ('closed a year', 12, 1)",
			"INSERT INTO contract_status (cid, status, date1) VALUES (1, 3, CURDATE() - INTERVAL 1 DAY)",
			"INSERT INTO contract_limit_period (cid, dt, value) VALUES (1, CURDATE() - INTERVAL 1 DAY, -50)",
			"INSERT INTO global_script (id, title, script) VALUES (1, 'timer', 'print( \"by timer\" );')",
			"INSERT INTO script_function (script_id, title, script, event_types) VALUES (0, 'on timer', "
				+ "'ps = con.prepareStatement( \"UPDATE contract SET comment=? WHERE id=?\" ); ps.setString( 1, \"timer \" + event.getFlag() );"
				+ " ps.setInt( 2, event.getContractID() ); ps.executeUpdate();', '0_3')",
			// the kernel's task classes are the schema's rows 1-9; the test module's own is added as its installer would
			"INSERT INTO scheduled_class (id, title, class) VALUES (10, 'max traffic', 'seltevo.billing.server.loadtest.MaxTraffic')",
			"INSERT INTO module (id, title, name) VALUES (51, 'test traffic', 'loadtest')", "INSERT INTO module_config (mid, config, active) VALUES (51, 'max.traffic.1=2', 1)",
			"INSERT INTO contract (id, title, date1) VALUES (5, 'debtor', CURDATE())", "INSERT INTO contract_limit_period (cid, dt, value) VALUES (5, CURDATE() + INTERVAL 10 DAY, -100)",
			"INSERT INTO contract_parameter_type_3 (id, cid, pid, email) VALUES (2, 5, 9, 'debt@mail.example')",
			"INSERT INTO contract_parameter_type_3 (id, cid, pid, email) VALUES (1, 1, 9, 'list@mail.example')", "INSERT INTO contract_parameter_type_3_mail (eid, mailid) VALUES (1, 0)",
			"INSERT INTO mail_list_message (id, subject, text) VALUES (1, 'news', 'letter text')", "INSERT INTO mail_temp (id, eid) VALUES (1, 0)",
			"INSERT INTO user_dispatch (cid, mails, type, title, status) VALUES (1, 'sub@mail.example', 1, 'balance', 1)",
			"INSERT INTO scheduled_tasks (status, class_id, params) VALUES (1, 1, 'email=admin@mail.example'), (1, 2, ''), (1, 3, ''), (1, 4, 'tids=1'), (1, 5, 'flag=7\ncids=1'), (1, 6, ''), (1, 7, ''), (1, 8, 'email.pid=9\nemail.subject=debt'), (1, 10, 'mid=51')" );
		// a bank's register (lines "number;contract title;sum") waits in the folder the register task reads
		File in = new File( "target/server-test/registers/in" ), out = new File( "target/server-test/registers/out" );
		in.mkdirs();
		out.mkdirs();
		Files.writeString( new File( in, "bank-1.txt" ).toPath(), "1001;R-1;150.00\n" );
		PreparedStatement ps = db.prepareStatement( "INSERT INTO scheduled_tasks (status, class_id, params) VALUES (1, 9, ?)" );
		ps.setString( 1, "report.mail=admin@mail.example\nload.from.dir=" + in.getAbsolutePath() + "\nprocessed.to.dir=" + out.getAbsolutePath()
			+ "\nfiletype.1.id=bank\nfiletype.1.name_pattern=^bank\nfiletype.1.load_pattern=1" );
		ps.executeUpdate();
		// contract 7 uses service 1 of the test module, priced 0.5 a unit by its tariff
		String month = "DATE_FORMAT(NOW() - INTERVAL 1 HOUR, '%Y-%m-01')";
		TestServer.execute( "INSERT INTO contract (id, title, date1) VALUES (7, 'traffic', CURDATE())", "INSERT INTO module_tariff_tree (id, mid, tree_id, lm) VALUES (40, 51, 88, 1)",
			"INSERT INTO mtree_node (mtree_id, type, data) VALUES (40, 'cost', '0.5')", "INSERT INTO contract_service (cid, sid, date1) VALUES (7, 1, " + month + ")",
			"INSERT INTO contract_tariff (cid, tpid, date1) VALUES (7, 77, " + month + ")", "INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (77, 88)" );
		TestServer.execute( "INSERT INTO contract (id, title, date1) VALUES (6, 'R-1', CURDATE())",
			"INSERT INTO module_config (mid, config, active) VALUES (0, 'payment.load.pattern.1=Bank\npayment.load.pattern.1.payment_type=1\n"
				+ "payment.load.pattern.1.regexp=^([^;]+);([^;]+);([0-9.]+)\npayment.load.pattern.1.position_id=1\n"
				+ "payment.load.pattern.1.position_sum=3\npayment.load.pattern.1.search.1.pos=2', 1)" );
	}

	@AfterClass
	public static void stop()
	{
		if( scheduler != null )
		{
			scheduler.destroyForcibly();
		}
		mail.stop();
		TestServer.stop();
	}

	/** Runs the program to its end and returns what it printed. */
	private static String run( String mainClass, String... args )
		throws Exception
	{
		Process p = TestServer.program( mainClass, args ).redirectErrorStream( true ).start();
		String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		assertTrue( mainClass + " ended", p.waitFor( 60, TimeUnit.SECONDS ) );
		return out;
	}

	private static void waitFor( String what, Callable<Boolean> probe )
		throws Exception
	{
		for( long end = System.currentTimeMillis() + 30000; !probe.call(); Thread.sleep( 200 ) )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
		}
	}

	private static MimeMessage mailTo( String address )
		throws Exception
	{
		waitFor( "mail to " + address, () -> {
			for( MimeMessage m : mail.getReceivedMessages() )
			{
				if( m.getAllRecipients()[0].toString().equals( address ) )
				{
					return true;
				}
			}
			return false;
		} );
		for( MimeMessage m : mail.getReceivedMessages() )
		{
			if( m.getAllRecipients()[0].toString().equals( address ) )
			{
				return m;
			}
		}
		return null;
	}

	/** The scheduler starts with its tasks and answers status; a wrong call gets its help text. */
	@Test
	public void t01_schedulerStart()
		throws Exception
	{
		assertTrue( run( "seltevo.billing.server.TaskExecuter", PORT ).contains( "Usage: [-?|-help] [-h<host>] [-p<port>] -e<command>" ) );
		scheduler = TestServer.program( "seltevo.billing.server.TaskExecuter", PORT, "-estart" ).redirectErrorStream( true )
			.redirectOutput( new java.io.File( "target/server-test/scheduler.log" ) ).start();
		waitFor( "status", () -> run( "seltevo.billing.server.TaskExecuter", PORT, "-estatus" ).contains( "TaskExecuter working" ) );
		run( "seltevo.billing.server.TaskExecuter", PORT, "-epause" );
		assertTrue( run( "seltevo.billing.server.TaskExecuter", PORT, "-estatus" ).contains( "TaskExecuter suspend" ) );
		run( "seltevo.billing.server.TaskExecuter", PORT, "-eresume" );
		assertTrue( run( "seltevo.billing.server.TaskExecuter", PORT, "-ereload" ).contains( "ok" ) );
	}

	/** The deletion task removes the contract closed two years ago, keeps the recent one and mails the list. */
	@Test
	public void t02_cleanerTask()
		throws Exception
	{
		waitFor( "contract 2 deleted", () -> TestServer.value( "SELECT id FROM contract WHERE id=2" ) == null );
		assertEquals( "recent", TestServer.value( "SELECT title FROM contract WHERE id=3" ) );
		assertEquals( "These contracts were deleted!", mailTo( "admin@mail.example" ).getSubject() );
	}

	/** The status in force is copied into the contract. */
	@Test
	public void t03_statusTask()
		throws Exception
	{
		waitFor( "status 3", () -> "3".equals( TestServer.value( "SELECT status FROM contract WHERE id=1" ) ) );
	}

	/** The contract whose balance is below the limit it will have after its pending change gets the debt mail. */
	@Test
	public void t04_debtMailTask()
		throws Exception
	{
		MimeMessage m = mailTo( "debt@mail.example" );
		assertEquals( "debt", m.getSubject() );
		assertTrue( m.getContent().toString().contains( "debtor" ) );
	}

	/** The temporary limit that ended yesterday is taken back. */
	@Test
	public void t05_limitTask()
		throws Exception
	{
		waitFor( "limit -50", () -> "-50.00".equals( TestServer.value( "SELECT closesumma FROM contract WHERE id=1" ) ) );
		assertNull( TestServer.value( "SELECT id FROM contract_limit_period WHERE cid=1" ) );
	}

	/** The listed global script runs and its report is in the month's run log. */
	@Test
	public void t06_globalScriptTask()
		throws Exception
	{
		String table = "log_gscript_process_" + new java.text.SimpleDateFormat( "yyyyMM" ).format( new java.util.Date() );
		waitFor( "script log", () -> TestServer.value( "SHOW TABLES LIKE '" + table + "'" ) != null && TestServer.value( "SELECT data FROM " + table ) != null );
		assertTrue( TestServer.value( "SELECT data FROM " + table ).contains( "by timer" ) );
	}

	/** The timer event with the task's flag reaches the global event function for the listed contract. */
	@Test
	public void t07_timerEventTask()
		throws Exception
	{
		waitFor( "timer comment", () -> "timer 7".equals( TestServer.value( "SELECT comment FROM contract WHERE id=1" ) ) );
	}

	/** The register task loads the bank's file by its pattern into a payment of the contract it names and moves the file away. */
	@Test
	public void t08_registerTask()
		throws Exception
	{
		waitFor( "payment of R-1", () -> "150.00".equals( TestServer.value( "SELECT summa FROM contract_payment WHERE cid=6" ) ) );
		assertTrue( new File( "target/server-test/registers/out/bank-1.txt" ).exists() );
	}

	/** A module's maximum-traffic task (the test module's subclass) charges the counted service by its tariff. */
	@Test
	public void t09_maxTrafficTask()
		throws Exception
	{
		waitFor( "max traffic charge", () -> "1".equals( TestServer.value( "SELECT summa=50 FROM contract_account WHERE cid=7 AND sid=1" ) ) );
	}

	/** The letter queued for the mailing lists goes to the subscribed address, the balance subscription to its address. */
	@Test
	public void t10_mailTasks()
		throws Exception
	{
		assertEquals( "news", mailTo( "list@mail.example" ).getSubject() );
		assertNull( TestServer.value( "SELECT id FROM mail_temp" ) );
		assertTrue( mailTo( "sub@mail.example" ).getContent().toString().contains( "c1" ) );
	}

	/** The scheduler stops on its command. */
	@Test
	public void t11_schedulerStop()
		throws Exception
	{
		run( "seltevo.billing.server.TaskExecuter", PORT, "-estop" );
		assertTrue( scheduler.waitFor( 30, TimeUnit.SECONDS ) );
	}

	/** One run of the cleanup deletes a contract that matches the rule and mails the list to its built-in address. */
	@Test
	public void t14_cleanerContract()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract (id, title, date1, date2, gr) VALUES (4, 'old too', CURDATE() - INTERVAL 3 YEAR, CURDATE() - INTERVAL 2 YEAR, 1)" );
		run( "seltevo.billing.server.contract.CleanerContract" );
		assertNull( TestServer.value( "SELECT id FROM contract WHERE id=4" ) );
		assertEquals( "recent", TestServer.value( "SELECT title FROM contract WHERE id=3" ) );
		assertTrue( mailTo( "user@mail.example" ).getContent().toString().contains( "old too" ) );
	}

	/** One run of the cleanup deletes no more contracts than its limit (main() sets max_closed=12), however many match. */
	@Test
	public void t15_cleanerContractLimit()
		throws Exception
	{
		StringBuilder rows = new StringBuilder();
		for( int id = 300; id < 313; id++ )
		{
			rows.append( rows.length() > 0 ? ", " : "" ).append( "(" ).append( id ).append( ", 'limit " ).append( id )
				.append( "', CURDATE() - INTERVAL 3 YEAR, CURDATE() - INTERVAL 2 YEAR, 1)" );
		}
		TestServer.execute( "INSERT INTO contract (id, title, date1, date2, gr) VALUES " + rows );
		run( "seltevo.billing.server.contract.CleanerContract" );
		assertEquals( "1", TestServer.value( "SELECT COUNT(*) FROM contract WHERE id BETWEEN 300 AND 312" ) );
	}

	/** One run of the limit restorer takes back a temporary limit. */
	@Test
	public void t16_limitRestorer()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract_limit_period (cid, dt, value) VALUES (1, CURDATE(), 30)" );
		run( "seltevo.billing.server.contract.LimitRestorer" );
		assertEquals( "-80.00", TestServer.value( "SELECT closesumma FROM contract WHERE id=1" ) );
	}

	/** The developer's key stroke test prints ctrl N. */
	@Test
	public void t18_keyStroke()
		throws Exception
	{
		assertTrue( run( "ru.seltevo.bgbilling.client.common.BGMenuBar" ).contains( "ctrl pressed N" ) );
	}

	/** The test dispatch mail arrives at the mail server. */
	@Test
	public void t17_userDispatch()
		throws Exception
	{
		int before = mail.getReceivedMessages().length;
		run( "seltevo.billing.server.mail.bean.UserDispatch" );
		MimeMessage m = mail.getReceivedMessages()[before];
		assertEquals( "asd", m.getSubject() );
		assertEquals( "user@mail.example", m.getAllRecipients()[0].toString() );
	}

	private static void zipEntry( ZipOutputStream zip, String name, byte[] data )
		throws Exception
	{
		zip.putNextEntry( new ZipEntry( name ) );
		zip.write( data );
		zip.closeEntry();
	}

	/** A module package made here is installed, its stylesheet copied and the server lists it; a missing package is named. */
	@Test
	public void t13_moduleInstaller()
		throws Exception
	{
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		try( ZipOutputStream zip = new ZipOutputStream( client ) )
		{
			zipEntry( zip, "seltevo/billing/properties/demo.properties", "name=demo\nversion=1.2\nbuild.number=7\n".getBytes() );
		}
		File file = new File( "target/server-test/demo.zip" );
		try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( file ) ) )
		{
			zipEntry( zip, "module.properties", "name=demo\ntitle=Demo\npack_server=seltevo.billing.server.demo\npack_client=seltevo.billing.module.demo\ntype=module\nmodule.version=3.5\n".getBytes() );
			zipEntry( zip, "client.zip", client.toByteArray() );
			zipEntry( zip, "demo.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>".getBytes() );
		}
		new File( "target/server-test/lib" ).mkdirs();
		assertTrue( run( "seltevo.billing.server.installer.ModuleInstaller", "nothing.zip" ).contains( "Can't find nothing.zip!!!" ) );
		String out = run( "seltevo.billing.server.installer.ModuleInstaller", file.getAbsolutePath() );
		assertTrue( out, out.contains( "Module demo was successfull installed!" ) );
		assertTrue( new File( "target/server-test/webroot/xsl/demo.xsl" ).isFile() );
		Element item = XMLUtils.selectElement( TestServer.request( "admin", "admin", "installer", "GetInstalledModules" ), "//item[@module_name='demo']" );
		assertEquals( "1.2", item.getAttribute( "version" ) );
	}
	/** The data loader, told to load two hours of a file source, takes both files through the module's loader and processes the hours; then it stops. */
	@Test
	public void t12_dataLoader()
		throws Exception
	{
		File flow = new File( "target/server-test/flow" ).getAbsoluteFile();
		flow.mkdirs();
		Files.writeString( new File( flow, "2026010210.log" ).toPath(), "a\nb\n" );
		Files.writeString( new File( flow, "2026010211.log" ).toPath(), "c\n" );
		TestServer.execute( "CREATE TABLE load_test (line VARCHAR(10))", "INSERT INTO installed_modules (name, title, pack_server, pack_client, type) VALUES ('loadtest', 'test', 'seltevo.billing.server.loadtest', '-', 'module')",
			"INSERT INTO module (id, title, name) VALUES (50, 'test load', 'loadtest')",
			"INSERT INTO source (id, mid, title, source_type, path) VALUES (7, 50, 'files', 2, '''" + flow + "/''yyyyMMddHH''.log''')" );
		String port = "-p" + (TestServer.HTTP_PORT + 1100);
		Process loader = TestServer.program( "seltevo.billing.server.DataLoader", port, "-estart" ).redirectErrorStream( true )
			.redirectOutput( new File( "target/server-test/dataloader.log" ) ).start();
		waitFor( "status", () -> run( "seltevo.billing.server.DataLoader", port, "-estatus" ).contains( "DataLoader working" ) );
		assertTrue( run( "seltevo.billing.server.DataLoader", port, "-eload=2026-01-02-10-7" ).contains( "Task added" ) );
		run( "seltevo.billing.server.DataLoader", port, "-eload=2026-01-02-11-7" );
		waitFor( "three lines and two hours processed", () -> "5".equals( TestServer.value( "SELECT COUNT(*) FROM load_test" ) ) );
		assertEquals( "2", TestServer.value( "SELECT COUNT(*) FROM load_test WHERE line IN ('a', 'hour 11')" ) );
		run( "seltevo.billing.server.DataLoader", port, "-estop" );
		assertTrue( loader.waitFor( 30, TimeUnit.SECONDS ) );
	}
}
