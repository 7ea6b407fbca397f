package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTreeNode;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.contract.hierarchy.HierarchyPanel;
import seltevo.billing.module.contract.status.ContractSubPanel_Status;
import seltevo.billing.server.TestServer;

import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.common.XMLUtils;

/**
 * Jobs of the contract window (hierarchy, status, limit, mode, face, groups, balance, payments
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
		edt( () -> {
			ContractTabbedPane tabs = ShellFrame.getFrame().getTabbedPane();
			tabs.addTab( tabs.getTab( "contract_" + cid ) != null ? tabs.getTab( "contract_" + cid ) : new ContractEditor( ShellFrame.getFrame(), cid ) );
		} );
		ContractPanel_Parameters card = waitFor( "contract card", () -> find( ShellFrame.getFrame().getTabbedPane().getSelectedTab(), ContractPanel_Parameters.class, null ) );
		edt( () -> select( card, node ) );
		return type.cast( waitFor( node, () -> type.isInstance( card.subPanelCurrent ) && card.subPanelCurrent.isShowing() && idle() ? card.subPanelCurrent : null ) );
	}

	/** A probe runs in a message box's loop too; when no dialog shows, the work the last event started is over. */
	private static boolean idle()
	{
		return Arrays.stream( Window.getWindows() ).noneMatch( w -> w instanceof JDialog && w.isShowing() );
	}

	private static void select( ContractPanel_Parameters card, String node )
	{
		BGTreeTable tree = field( card, "tree" );
		tree.getTree().setSelectionPath( new TreePath( ClientRobot.<BGTreeNode>field( card, node ).getPath() ) );
	}

	/** Runs the statement on the test database; for a query, the first column of its first row. */
	private static String sql( String sql, Object... params )
		throws Exception
	{
		try( Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.execute() ? ps.getResultSet() : null;
			return rs != null && rs.next() ? rs.getString( 1 ) : null;
		}
	}

	/** Contract B is attached to A as a dependent sub-contract, then released. */
	@Test
	public void t01_hierarchy()
		throws Exception
	{
		ContractSubPanel_Hierarchy panel = section( a, "hierarchy", ContractSubPanel_Hierarchy.class );
		HierarchyPanel hp = find( panel, HierarchyPanel.class, null );
		edt( () -> ClientRobot.<BGControlPanelContractSelect>field( hp, "contractSelectFreeMode" ).setContracts( String.valueOf( b ), "J-B" ) );
		click( waitFor( "add button", () -> find( hp, JButton.class, x -> "Добавить субдоговора".equals( x.getText() ) && x.isShowing() ) ) );
		answer( "Добавить субоговора?", JOptionPane.YES_OPTION );
		JList<?> subs = field( hp, "subList" );
		waitFor( "sub listed", () -> subs.getModel().getSize() == 1 && idle() );
		assertEquals( String.valueOf( a ), sql( "SELECT scid FROM contract WHERE id=?", b ) );
		edt( () -> subs.setSelectedIndex( 0 ) );
		click( find( hp, JButton.class, x -> "Освободить субдоговор".equals( x.getText() ) ) );
		answer( "Освободить выбранные субдоговора?", JOptionPane.YES_OPTION );
		waitFor( "free card", () -> find( hp, JButton.class, x -> "Добавить субдоговора".equals( x.getText() ) && x.isShowing() ) );
		assertEquals( "0", sql( "SELECT scid FROM contract WHERE id=?", b ) );
	}

	/** Contract A is switched off from a date through the status web service; the period and the log show it; a period ending before it starts is refused with the service's message. */
	@Test
	public void t02_status()
		throws Exception
	{
		ContractSubPanel_Status panel = section( a, "status", ContractSubPanel_Status.class );
		StatusControlPanel control = field( panel, "statusControl" );
		edt( () -> {
			ClientRobot.<BGControlPanelDateNoB>field( control, "dateFromP" ).setDateString( "01.02.2026" );
			ClientRobot.<BGControlPanelDateNoB>field( control, "dateToP" ).setDateString( "01.01.2026" );
			ClientRobot.<JComboBox<?>>field( control, "statusCb" ).setSelectedIndex( 1 );
			ClientRobot.<JTextField>field( control, "commentTf" ).setText( "долг" );
		} );
		click( control.getOkButton() );
		waitFor( "refusal", () -> errors.removeIf( e -> e.contains( "Некорректно указан период!" ) ) );
		edt( () -> ClientRobot.<BGControlPanelDateNoB>field( control, "dateToP" ).setDateString( "" ) );
		click( control.getOkButton() );
		BGTable log = field( panel, "logTable" );
		waitFor( "log row", () -> log.getRowCount() == 2 );
		assertEquals( "2 2026-02-01 долг", sql( "SELECT CONCAT_WS(' ', status, date1, comment) FROM contract_status_log WHERE cid=? AND uid=1", a ) );
	}

	/** A new limit for B, then a temporary change for 3 days that leaves a return task; one the subscriber made (user -1) shows too. */
	@Test
	public void t03_limit()
		throws Exception
	{
		sql( "INSERT INTO contract_limit_period (uid, cid, dt, value) VALUES (-1, ?, CURDATE(), 20)", b );
		ContractSubPanel_Limit panel = section( b, "limit", ContractSubPanel_Limit.class );
		edt( () -> ClientRobot.<JTextField>field( panel, "limitField" ).setText( "-100" ) );
		click( button( panel, "Установить" ) );
		answer( "У договора есть задания на возврат лимита (1). Изменить лимит?", JOptionPane.YES_OPTION );
		BGTable log = field( panel, "logTable" );
		waitFor( "limit log", () -> log.getRowCount() == 1 && idle() );
		edt( () -> {
			ClientRobot.<JTextField>field( panel, "deltaField" ).setText( "50" );
			ClientRobot.<JTextField>field( panel, "daysField" ).setText( "3" );
			button( panel, "Изменить" ).doClick( 0 );
		} );
		BGTable tasks = field( panel, "taskTable" );
		waitFor( "return task", () -> tasks.getRowCount() == 2 && log.getRowCount() == 2 );
		assertEquals( "-50.00", sql( "SELECT closesumma FROM contract WHERE id=?", b ) );
	}

	/** Picks item index of the mode or face panel's combo box and applies it; returns the history table. */
	private static BGTable modeFace( ContractSubPanelModeFaceBase panel, int index )
		throws Exception
	{
		edt( () -> {
			find( panel, JComboBox.class, null ).setSelectedIndex( index );
			button( panel, "ok" ).doClick( 0 );
		} );
		return find( panel, BGTable.class, null );
	}

	/** A is switched to credit; the history shows the change. */
	@Test
	public void t04_mode()
		throws Exception
	{
		BGTable history = modeFace( section( a, "mode", ContractSubPanel_Mode.class ), 2 );
		waitFor( "mode history", () -> history.getRowCount() == 1 && "Кредит".equals( history.getValueAt( 0, 2 ) ) );
		assertEquals( "0", sql( "SELECT mode FROM contract WHERE id=?", a ) );
	}

	/** A becomes a company; the history shows the change. */
	@Test
	public void t05_face()
		throws Exception
	{
		BGTable history = modeFace( section( a, "face", ContractSubPanelFace.class ), 2 );
		waitFor( "face history", () -> history.getRowCount() == 1 && "Юридическое".equals( history.getValueAt( 0, 2 ) ) );
		assertEquals( "1", sql( "SELECT fc FROM contract WHERE id=?", a ) );
	}

	/** B is put in group 3 (made in the directory by its own request) and taken out again. */
	@Test
	public void t06_groups()
		throws Exception
	{
		TestServer.request( "admin", "admin", "admin", "UpdateContractGroup", "id", "3", "title", "VIP", "enable", "1" );
		TableContractGroup table = find( section( b, "groups", ContractSubPanel_Group.class ), TableContractGroup.class, null );
		assertEquals( "VIP", onEdt( () -> table.getValueAt( 0, 2 ) ) );
		edt( () -> table.setValueAt( true, 0, 1 ) );
		assertEquals( "8", sql( "SELECT gr FROM contract WHERE id=?", b ) );
		edt( () -> table.setValueAt( false, 0, 1 ) );
		assertEquals( "0", sql( "SELECT gr FROM contract WHERE id=?", b ) );
	}

	/** Presses the hot key of the main window's tab (global.add, global.delete ...), as the user does. */
	private static void hotKey( String action )
	{
		SwingUtilities.invokeLater( () -> ShellFrame.getFrame().getTabbedPane().getActionMap().get( action ).actionPerformed( null ) );
	}

	/** Enters a payment or charge of type 1 in the editor that Alt+N opens; returns the editor. */
	private static PaymentAndChargeEditor enter( String sum, String date )
		throws Exception
	{
		hotKey( "global.add" );
		PaymentAndChargeEditor editor = window( PaymentAndChargeEditor.class, null );
		edt( () -> {
			editor.getSummaTextField().setText( sum );
			editor.getDatePanel().setDateString( date );
			ClientRobot.<DefaultTreeTableModel<?>>field( editor, "model" ).expandAndSelect( "1" );
		} );
		click( button( editor, "ok" ) );
		return editor;
	}

	private static final String TODAY = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );

	/** On A two payments and a charge are entered, one payment deleted; a payment dated tomorrow gets the server's refusal. */
	@Test
	public void t07_paymentsAndCharges()
		throws Exception
	{
		sql( "INSERT INTO contract_payment_types (title, type, up) VALUES ('Cash', 0, 0)" );
		sql( "INSERT INTO contract_charge_types (title, type, up) VALUES ('Fee', 0, 0)" );
		ContractSubPanel_Balance panel = section( a, "balance_0", ContractSubPanel_Balance.class );
		BGTable payments = field( panel, "tablePayment" );
		enter( "100", TODAY );
		waitFor( "payment 1", () -> payments.getRowCount() == 1 && idle() );
		enter( "50", TODAY );
		waitFor( "payment 2", () -> payments.getRowCount() == 2 && idle() );

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add( Calendar.DATE, 1 );
		PaymentAndChargeEditor refused = enter( "10", new SimpleDateFormat( "dd.MM.yyyy" ).format( tomorrow.getTime() ) );
		// The server puts its licence note before its own message.
		waitFor( "refusal", () -> errors.stream().anyMatch( e -> e.endsWith( "Запрещены приходы с датой позднее текущей" ) ) );
		errors.clear();
		edt( () -> button( refused, "cancel" ).doClick( 0 ) );
		waitFor( "reload after cancel", () -> !refused.isShowing() && idle() );

		edt( () -> payments.setRowSelectionInterval( 1, 1 ) );
		hotKey( "global.delete" );
		answer( "Вы уверены, что хотите удалить этот приход/расход?", JOptionPane.YES_OPTION );
		waitFor( "payment deleted", () -> payments.getRowCount() == 1 && idle() );

		ContractSubPanel_Balance charges = section( a, "balance_1", ContractSubPanel_Balance.class );
		enter( "30", TODAY );
		waitFor( "charge", () -> ClientRobot.<BGTable>field( charges, "tableCharge" ).getRowCount() == 1 && idle() );
		assertEquals( "100.00/30.00", sql( "SELECT CONCAT((SELECT SUM(summa) FROM contract_payment WHERE cid=?), '/', (SELECT SUM(summa) FROM contract_charge WHERE cid=?))", a, a ) );
	}

	/** A's balance of this month shows the sums of t07_paymentsAndCharges, in the table, in the section tree and in the report. */
	@Test
	public void t08_balance()
		throws Exception
	{
		ContractSubPanel_Balance panel = section( a, "balance", ContractSubPanel_Balance.class );
		BGTable balance = field( panel, "tableBalance" );
		assertEquals( "70.00", onEdt( () -> ClientRobot.<JTextField>field( panel, "summaTF" ).getText() ) );
		assertEquals( Arrays.asList( "0.00", "100.00", "0.00", "30.00", "70.00" ),
			onEdt( () -> Arrays.asList( balance.getValueAt( 0, 1 ), balance.getValueAt( 0, 2 ), balance.getValueAt( 0, 3 ), balance.getValueAt( 0, 4 ), balance.getValueAt( 0, 5 ) ) ) );
		ContractPanel_Parameters card = find( ShellFrame.getFrame().getTabbedPane().getSelectedTab(), ContractPanel_Parameters.class, null );
		assertEquals( "100.00", onEdt( () -> ClientRobot.<BGTreeNode>field( card, "balance_0" ).getValueAt( 1 ) ) );
		// The report the save button writes as CSV.
		java.lang.reflect.Method report = ContractSubPanel_Balance.class.getDeclaredMethod( "getHtml", String.class );
		report.setAccessible( true );
		String csv = (String)report.invoke( panel, "csv" );
		assertTrue( csv, csv.contains( ";0.00;100.00;0.00;30.00;70.00" ) );
	}

	/** A, now super-contract of B, moves 20 of its free funds to B; moving more than all of them gets the code's own refusal first. */
	@Test
	public void t09_transfer()
		throws Exception
	{
		TestServer.request( "admin", "admin", "contract.hierarchy", "AddSub", "super", String.valueOf( a ), "sub", String.valueOf( b ), "sub_mode", "1" );
		String config = XMLUtils.getElement( TestServer.request( "admin", "admin", "service", "UpdateModuleConfig", "mid", "0", "title", "transfer",
			"config", "transfer.payment.type=1\ntransfer.charge.type=1" ), "config" ).getAttribute( "id" );
		TestServer.request( "admin", "admin", "service", "SetModuleConfig", "mid", "0", "config_id", config );

		ContractSubPanel_Balance panel = section( a, "balance", ContractSubPanel_Balance.class );
		click( find( panel, JButton.class, x -> "Перенос средств".equals( x.getText() ) ) );
		BalanceTransferPanel transfer = window( BalanceTransferPanel.class, null );
		BGTable distribution = waitFor( "distribution", () -> find( transfer, BGTable.class, null ) );
		edt( () -> {
			ClientRobot.<BGControlPanelDate>field( transfer, "date" ).setDateString( TODAY );
			distribution.setColumnValue( 0, "summa", new BigDecimal( ClientRobot.<JTextField>field( transfer, "summa" ).getText() ).add( BigDecimal.ONE ).toString() );
		} );
		click( button( transfer, "ok" ) );
		waitFor( "refusal", () -> errors.stream().anyMatch( e -> e.startsWith( "Сумма распределенных средств больше свободных средств супердоговора" ) ) );
		errors.clear();
		edt( () -> distribution.setColumnValue( 0, "summa", "20" ) );
		click( button( transfer, "ok" ) );
		waitFor( "transfer done", () -> !transfer.isShowing() && idle() );
		assertEquals( "20.00", sql( "SELECT summa FROM contract_payment WHERE cid=?", b ) );
		assertEquals( "20.00", sql( "SELECT summa FROM contract_charge WHERE cid=? AND comment LIKE 'Средства перенесены%'", a ) );
	}

	/** The detailed statement goes on past a payment in a month without a balance row: February's payment is listed. */
	@Test
	public void t10_balanceDetailAfterGap()
		throws Exception
	{
		int c = newContract( "J-D" );
		sql( "INSERT INTO contract_payment (cid, pt, dt, summa) VALUES (?, 0, '2025-01-10', 10), (?, 0, '2025-02-10', 20)", c, c );
		sql( "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2) VALUES (?, 2025, 2, 0, 20)", c );
		org.w3c.dom.NodeList rows = TestServer.request( "admin", "admin", "contract", "ContractBalanceDetail", "cid", String.valueOf( c ),
			"date1", "01.01.2025", "date2", "28.02.2025" ).getElementsByTagName( "row" );
		List<String> listed = new ArrayList<String>();
		for( int i = 0; i < rows.getLength(); i++ )
		{
			org.w3c.dom.Element row = (org.w3c.dom.Element)rows.item( i );
			listed.add( row.getAttribute( "type" ) + " " + row.getAttribute( "summa" ) );
		}
		assertTrue( listed.toString(), listed.stream().anyMatch( r -> r.startsWith( "Приход" ) && r.endsWith( " 20.00" ) ) );
	}
}
