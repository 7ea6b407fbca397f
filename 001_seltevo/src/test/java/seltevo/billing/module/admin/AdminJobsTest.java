package seltevo.billing.module.admin;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.util.*;

import javax.swing.JTextArea;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.module.admin.bgsecure.QueryLogViewer;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.server.TestServer;

/**
 * Administration jobs 83-96 from the running client's menu against the test server.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class AdminJobsTest
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		TestServer.start();
		// the kernel's settings: query log and rights check on
		TestServer.request( "admin", "admin", "service", "UpdateModuleConfig", "mid", "0", "title", "test", "config", "bgsecure.log=1\nbgsecure.check=1" );
		TestServer.request( "admin", "admin", "service", "SetModuleConfig", "mid", "0", "config_id", "1" );
		login();
	}

	@AfterClass
	public static void stop()
	{
		TestServer.stop();
	}

	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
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
		throws Exception
	{
		return onEdt( () -> {
			List<String> result = new ArrayList<String>();
			for( int row = 0; row < table.getRowCount(); row++ )
				result.add( String.valueOf( table.getValueAt( row, col ) ) );
			return result;
		} );
	}

	/** Job 85: the query log shows the requests the client made (the menu's load among them). */
	@Test
	public void j85_queryLog()
		throws Exception
	{
		menu( "Журнал запросов" );
		QueryLogViewer viewer = tab( QueryLogViewer.class );
		click( button( viewer, "Вывести" ) );
		BGTable table = field( viewer, "table" );
		waitFor( "query log rows", () -> table.getRowCount() > 0 );
		assertTrue( column( table, 1 ).toString(), column( table, 1 ).contains( "Администратор" ) );
	}

	/** Job 87: the error journal's periodic tab shows the alarm the server's licence check wrote at its start, with its text. */
	@Test
	public void j87_errorLog()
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
}
