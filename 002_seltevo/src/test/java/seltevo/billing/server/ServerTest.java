package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Job 102: the server starts from its own start code, logs users in, runs actions and answers its admin commands.
 */
public class ServerTest
{
	@BeforeClass
	public static void startServer()
		throws Exception
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		assertTrue( "stop ends the server", TestServer.stop() );
	}

	@Test
	public void loginAndKernelAction()
		throws Exception
	{
		Document wrong = TestServer.request( "admin", "wrong", "admin", "MenuAndToolBar" );
		assertEquals( "error", wrong.getDocumentElement().getAttribute( "status" ) );
		assertEquals( "Неправильный пароль.", Utils.getMessage( wrong ) );

		Document unknown = TestServer.request( "nobody", "admin", "admin", "MenuAndToolBar" );
		assertEquals( "error", unknown.getDocumentElement().getAttribute( "status" ) );

		// With no licence every answer carries the licence note (status "message") besides its data.
		Document ok = TestServer.request( "admin", "admin", "admin", "MenuAndToolBar" );
		assertTrue( ok.getDocumentElement().getAttribute( "status" ).matches( "ok|message" ) );
		assertNotNull( XMLUtils.selectElement( ok, "/data/params" ) );
		assertNotNull( XMLUtils.selectElement( ok, "/data/menubar/menu[@id='contract']/menuItem[@id='open']" ) );

		Document missing = TestServer.request( "admin", "admin", "admin", "NoSuchAction" );
		assertEquals( "error", missing.getDocumentElement().getAttribute( "status" ) );
		Document noAction = TestServer.request( "admin", "admin", "admin", null );
		assertEquals( "error", noAction.getDocumentElement().getAttribute( "status" ) );
	}

	@Test
	public void adminCommands()
		throws Exception
	{
		assertTrue( TestServer.admin( "status" ).contains( "Uptime" ) );
		assertTrue( TestServer.admin( "sysvar" ).contains( "PATH=" ) );
		assertTrue( TestServer.admin( "javavar" ).contains( "java.version" ) );
		assertTrue( TestServer.admin( "conpool" ).length() > 0 );
		assertTrue( TestServer.admin().contains( "Usage:" ) );
	}

	/** An address parameter saved with no house (hid 0) takes the action's delete branch and is removed. */
	@Test
	public void addressWithoutHouseIsDeleted()
		throws Exception
	{
		TestServer.execute( "REPLACE INTO contract (id, title, date1) VALUES (9101, 'ADDR-DEL', CURDATE())",
			"REPLACE INTO contract_parameter_type_2 (cid, pid, hid, flat) VALUES (9101, 9101, 0, '5')" );
		Document answer = TestServer.request( "admin", "admin", "contract", "UpdateAddressInfo", "cid", "9101", "pid", "9101", "hid", "0" );
		assertTrue( Utils.getMessage( answer ), answer.getDocumentElement().getAttribute( "status" ).matches( "ok|message" ) );
		assertEquals( "0", TestServer.value( "SELECT count(*) FROM contract_parameter_type_2 WHERE cid=9101" ) );
	}
}
