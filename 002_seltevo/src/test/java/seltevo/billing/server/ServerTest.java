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
 * The server starts from its own start code, logs users in, runs actions and answers its admin commands.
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

	/**
	 * A plan whose tree has a node moved under a newer node is copied with every parent inside the copy: node 9330 sorts
	 * before its parent 9320 by parent_node (9320 was moved under the newer 9340).
	 */
	@Test
	public void copiedTariffTreeKeepsMovedChild()
		throws Exception
	{
		TestServer.execute( "REPLACE INTO tariff_plan (id, title) VALUES (9301, 'COPY-ORDER')",
			"REPLACE INTO tariff_tree (id, parent_tree) VALUES (9301, 0)",
			"INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (9301, 9301)",
			"REPLACE INTO module_tariff_tree (id, mid, tree_id, parent_tree, lm) VALUES (9301, 1, 9301, 0, 0)",
			"REPLACE INTO mtree_node (id, parent_node, mtree_id, type, data, pos) VALUES (9310, 0, 9301, 'root', '', 0),"
				+ " (9340, 9310, 9301, 'catalog', 'b', 0), (9320, 9340, 9301, 'catalog', 'a', 0), (9330, 9320, 9301, 'catalog', 'c', 0)" );
		Document answer = TestServer.request( "admin", "admin", "tariff", "CopyTariffPlan", "tpid", "9301" );
		assertTrue( Utils.getMessage( answer ), answer.getDocumentElement().getAttribute( "status" ).matches( "ok|message" ) );
		String copied = "FROM mtree_node n JOIN module_tariff_tree m ON m.id=n.mtree_id JOIN tariff_tree_link l ON l.tree_id=m.tree_id"
			+ " WHERE l.tpid<>9301 AND l.tpid IN (SELECT id FROM tariff_plan WHERE title LIKE '%COPY-ORDER')";
		assertEquals( "4", TestServer.value( "SELECT count(*) " + copied ) );
		assertEquals( "0", TestServer.value( "SELECT count(*) " + copied
			+ " AND n.parent_node<>0 AND n.parent_node NOT IN (SELECT id FROM mtree_node WHERE mtree_id=n.mtree_id)" ) );
	}
}
