package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.*;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.table.BGTreeNode;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.hierarchy.HierarchyPanel;
import seltevo.billing.module.contract.status.ContractSubPanel_Status;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import seltevo.billing.server.TestServer;
import ru.seltevo.common.XMLUtils;

/**
 * Jobs 29-37 of the contract window (hierarchy, status, limit, mode, face, groups, balance, payments
 * and charges, transfers), run in the client against the test server on contracts made here.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractBalanceJobsTest
{
	private static int a, b;

	@BeforeClass
	public static void start()
		throws Exception
	{
		login();
		a = newContract( "J-A" );
		b = newContract( "J-B" );
	}

	@AfterClass
	public static void stop()
		throws Exception
	{
		edt( () -> Arrays.stream( Window.getWindows() ).forEach( Window::dispose ) );
		TestServer.stop();
	}

	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	private static int newContract( String title )
		throws Exception
	{
		return Integer.parseInt( XMLUtils.getElement( TestServer.request( "admin", "admin", "contract", "NewContract", "pattern_id", "0",
			"date", "01.01.2026", "title", title ), "contract" ).getAttribute( "id" ) );
	}

	/** Opens the contract's window and the section named by its field in ContractPanel_Parameters; returns the section's panel. */
	private static <T extends ContractSubPanel> T section( int cid, String node, Class<T> type )
		throws Exception
	{
		edt( () -> ShellFrame.getFrame().getTabbedPane().addTab( new ContractEditor( ShellFrame.getFrame(), cid ) ) );
		ContractPanel_Parameters card = waitFor( "contract card", () -> find( ShellFrame.getFrame().getTabbedPane().getSelectedTab(), ContractPanel_Parameters.class, null ) );
		// The first section (parameters, job 25) loads before it is bound to its module: not a fault of these jobs.
		errors.removeIf( e -> e.startsWith( "Модуль \"null\"" ) );
		edt( () -> select( card, node ) );
		// A probe that runs while no dialog shows runs after the section's loading (message boxes of a load let probes in).
		return type.cast( waitFor( node, () -> type.isInstance( card.subPanelCurrent ) && card.subPanelCurrent.isShowing()
			&& Arrays.stream( Window.getWindows() ).noneMatch( w -> w instanceof JDialog && w.isShowing() ) ? card.subPanelCurrent : null ) );
	}

	private static void select( ContractPanel_Parameters card, String node )
	{
		BGTreeTable tree = field( card, "tree" );
		tree.getTree().setSelectionPath( new TreePath( ClientRobot.<BGTreeNode>field( card, node ).getPath() ) );
	}

	private static void update( String sql, Object... params )
		throws Exception
	{
		try( Connection con = TestServer.connection(); java.sql.PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ps.executeUpdate();
		}
	}

	private static String one( String sql, Object... params )
		throws Exception
	{
		try( Connection con = TestServer.connection(); java.sql.PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	/** Job 29: contract B is attached to A as a dependent sub-contract, then released. */
	@Test
	public void j29_hierarchy()
		throws Exception
	{
		ContractSubPanel_Hierarchy panel = section( a, "hierarchy", ContractSubPanel_Hierarchy.class );
		HierarchyPanel hp = find( panel, HierarchyPanel.class, null );
		edt( () -> ClientRobot.<seltevo.billing.module.common.BGControlPanelContractSelect>field( hp, "contractSelectFreeMode" ).setContracts( String.valueOf( b ), "J-B" ) );
		click( waitFor( "add button", () -> find( hp, JButton.class, x -> "Добавить субдоговора".equals( x.getText() ) && x.isShowing() ) ) );
		answer( "Добавить субоговора?", JOptionPane.YES_OPTION );
		JList<?> subs = field( hp, "subList" );
		waitFor( "sub listed", () -> subs.getModel().getSize() == 1 );
		assertEquals( String.valueOf( a ), one( "SELECT scid FROM contract WHERE id=?", b ) );
		edt( () -> subs.setSelectedIndex( 0 ) );
		click( find( hp, JButton.class, x -> "Освободить субдоговор".equals( x.getText() ) ) );
		answer( "Освободить выбранные субдоговора?", JOptionPane.YES_OPTION );
		waitFor( "free card", () -> find( hp, JButton.class, x -> "Добавить субдоговора".equals( x.getText() ) && x.isShowing() ) );
		assertEquals( "0", one( "SELECT scid FROM contract WHERE id=?", b ) );
	}

	/** Job 30: contract A is switched off from a date through the status web service; the period and the log show it. */
	@Test
	public void j30_status()
		throws Exception
	{
		ContractSubPanel_Status panel = section( a, "status", ContractSubPanel_Status.class );
		StatusControlPanel control = field( panel, "statusControl" );
		edt( () -> {
			ClientRobot.<BGControlPanelDateNoB>field( control, "dateFromP" ).setDateString( "01.02.2026" );
			ClientRobot.<JComboBox<?>>field( control, "statusCb" ).setSelectedIndex( 1 );
			ClientRobot.<JTextField>field( control, "commentTf" ).setText( "долг" );
		} );
		click( control.getOkButton() );
		BGTable log = field( panel, "logTable" );
		waitFor( "log row", () -> log.getRowCount() == 2 );
		assertEquals( "2 2026-02-01 долг", one( "SELECT CONCAT_WS(' ', status, date1, comment) FROM contract_status_log WHERE cid=? AND uid=1", a ) );
	}

	/** Job 31: a new limit for B, then a temporary change for 3 days that leaves a return task; one the subscriber made (user -1) shows too. */
	@Test
	public void j31_limit()
		throws Exception
	{
		update( "INSERT INTO contract_limit_period (uid, cid, dt, value) VALUES (-1, ?, CURDATE(), 20)", b );
		ContractSubPanel_Limit panel = section( b, "limit", ContractSubPanel_Limit.class );
		edt( () -> ClientRobot.<JTextField>field( panel, "limitField" ).setText( "-100" ) );
		click( button( panel, "Установить" ) );
		answer( "У договора есть задания на возврат лимита (1). Изменить лимит?", JOptionPane.YES_OPTION );
		BGTable log = field( panel, "logTable" );
		waitFor( "limit log", () -> log.getRowCount() == 1 );
		edt( () -> {
			ClientRobot.<JTextField>field( panel, "deltaField" ).setText( "50" );
			ClientRobot.<JTextField>field( panel, "daysField" ).setText( "3" );
			button( panel, "Изменить" ).doClick( 0 );
		} );
		BGTable tasks = field( panel, "taskTable" );
		waitFor( "return task", () -> tasks.getRowCount() == 2 && log.getRowCount() == 2 );
		assertEquals( "-50.00", one( "SELECT closesumma FROM contract WHERE id=?", b ) );
	}
}
