package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.*;
import java.util.concurrent.FutureTask;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.ShellFrame;
import seltevo.billing.ClientRobot;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTreeNode;
import seltevo.billing.module.contract.object.*;
import seltevo.billing.server.TestServer;

/**
 * The contract window opened as the program opens it on a contract made through the
 * server's NewContract, its sections driven as a user does, the effects checked in the database.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractWindowTest
{
	private static int cid, other;
	private static ContractEditor editor;
	private static ContractPanel_Parameters panel;

	@BeforeClass
	public static void open()
		throws Exception
	{
		login();
		// The town "Town" and its street "Main" through the contract directories (t09_address makes house 5 on it
		// from the address editor, which the setting address.create lets make houses); then rows through
		// the server's own directory actions: parameter pid N of type N, a mailing list, a service, two
		// list values, a group of parameter 1.
		ClientJobs.addNames( "Города", "Town" );
		ClientJobs.addNames( "Улицы", "Main" );
		req( "service", "UpdateModuleConfig", "mid", "0", "title", "Addresses", "config", "address.create=1" );
		req( "service", "SetModuleConfig", "mid", "0", "config_id", "1" );
		for( int pt = 1; pt <= 9; pt++ )
		{
			req( "admin", "UpdateContractParameter", "pt", "" + pt, "title", "P" + pt, "history", "1" );
		}
		req( "admin", "UpdateDirectoryItem", "mode", "10", "id", "new", "title", "News", "uid", "0" );
		req( "admin", "UpdateDirectoryItem", "mode", "11", "id", "new", "title", "Plumber" );
		req( "admin", "UpdateListValue", "id", "new", "pid", "7", "title", "Red" );
		req( "admin", "UpdateListValue", "id", "new", "pid", "7", "title", "Blue" );
		req( "admin", "UpdateContractParamGroup", "name", "Short", "buf_pid", "1", "buf_en", "1" );
		// An object type "Router" with a text, a list and a flag parameter; a used tariff plan with a subtree of module 1.
		req( "contract.object", "TypeUpdate", "id", "0", "title", "Router", "hidden", "0" );
		req( "contract.object", "ParamUpdate", "id", "0", "title", "Serial", "type", "1", "history", "1" );
		req( "contract.object", "ParamUpdate", "id", "0", "title", "Color", "type", "2" );
		req( "contract.object", "ParamUpdate", "id", "0", "title", "Active", "type", "5" );
		req( "contract.object", "ListValueUpdate", "id", "0", "param_id", "2", "title", "Green" );
		for( int param = 1; param <= 3; param++ )
		{
			req( "contract.object", "TypeParamAdd", "type", "1", "param", "" + param );
		}
		req( "tariff", "AddTariffPlan", "used", "1" );
		req( "tariff", "CreateMtree", "tree", "1", "parent_tree", "0", "mid", "1" );
		other = Integer.parseInt( XMLUtils.selectElement( req( "contract", "NewContract", "pattern_id", "0", "title", "W-9" ), "//contract" ).getAttribute( "id" ) );
		cid = Integer.parseInt( XMLUtils.selectElement( req( "contract", "NewContract", "pattern_id", "0", "title", "W-1" ), "//contract" ).getAttribute( "id" ) );
		edt( () -> ShellFrame.getFrame().getTabbedPane().addTab( editor = new ContractEditor( ShellFrame.getFrame(), cid ) ) );
		panel = waitFor( "contract panel", () -> find( editor, ContractPanel_Parameters.class, null ) );
	}

	@After
	public void noErrors()
	{
		List<String> shown = new ArrayList<String>( errors );
		errors.clear();
		assertEquals( "error messages shown", Arrays.asList(), shown );
	}

	/**
	 * Waits until no message box has shown for half a second. Every answer of the server brings the
	 * licence note in a box, so then the requests and reloads the last action started are done,
	 * and the next action does not run inside one of them (while its box is open).
	 */
	static void settle()
		throws Exception
	{
		for( int quiet = 0, polls = 0; quiet < 5 && polls < 300; polls++ )
		{
			Thread.sleep( 100 );
			quiet = onEdt( () -> Arrays.stream( java.awt.Window.getWindows() ).anyMatch( w -> w.isShowing() && find( w, JOptionPane.class, null ) != null ) ) ? 0 : quiet + 1;
		}
	}

	/** ClientRobot's edt and click, once settled. */
	static void edt( Runnable task )
		throws Exception
	{
		settle();
		ClientRobot.edt( task );
	}

	static void click( AbstractButton button )
		throws Exception
	{
		settle();
		ClientRobot.click( button );
	}

	static void later( Runnable task )
		throws Exception
	{
		settle();
		SwingUtilities.invokeLater( task );
	}

	static Document req( String module, String action, String... params )
		throws Exception
	{
		return TestServer.request( "admin", "admin", module, action, params );
	}

	static String sql( String query )
		throws Exception
	{
		try( Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery( query ) )
		{
			StringBuilder out = new StringBuilder();
			while( rs.next() )
			{
				for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
				{
					out.append( i > 1 ? "/" : out.length() > 0 ? ";" : "" ).append( rs.getString( i ) );
				}
			}
			return out.toString();
		}
	}

	/** The value column of a section of the contract's tree. */
	private static Object value( String section )
	{
		return ClientRobot.<BGTreeNode>field( panel, section ).getValueAt( 1 );
	}

	/** The header shows title and ID, the tree its sections with the contract's values. */
	@Test
	public void t01_overview()
		throws Exception
	{
		assertEquals( "W-1", onEdt( () -> editor.getTabTitle() ) );
		assertEquals( String.valueOf( cid ), onEdt( () -> ClientRobot.<BGTextField>field( panel, "contractId" ).getText() ) );
		assertEquals( "W-1 [  ]", onEdt( () -> button( panel, "titleChange" ).getText() ) );
		assertEquals( Arrays.asList( "0/0", "активен", "дебет" ), onEdt( () -> Arrays.asList( value( "objects" ), value( "status" ), value( "mode" ) ) ) );
	}

	/** Title and comment are saved from the title dialog; an empty title is refused with the dialog's message. */
	@Test
	public void t02_titleAndComment()
		throws Exception
	{
		click( button( panel, "titleChange" ) );
		ContractTitleEditorDialog dialog = window( ContractTitleEditorDialog.class, null );
		JTextField title = field( dialog, "contractTitle" );
		assertEquals( "W-1", onEdt( () -> title.getText() ) );
		edt( () -> {
			title.setText( " " );
			button( dialog, "ok" ).doClick( 0 );
		} );
		assertEquals( Arrays.asList( "Необходимо ввести номер договора" ), new ArrayList<String>( errors ) );
		errors.clear();
		edt( () -> {
			title.setText( "W-2" );
			ClientRobot.<JTextField>field( dialog, "contractComment" ).setText( "Office" );
			button( dialog, "ok" ).doClick( 0 );
		} );
		waitFor( "title shown", () -> "W-2 [ Office ]".equals( button( panel, "titleChange" ).getText() ) );
		assertEquals( "W-2/Office", sql( "SELECT title, comment FROM contract WHERE id=" + cid ) );
	}

	private static void enterDate( int index, String date )
		throws Exception
	{
		// The period control holds date1, "-", date2; each date its text field first.
		JTextField field = onEdt( () -> (JTextField)((JPanel)find( panel, BGControlPanelPeriod.class, null ).getComponent( index )).getComponent( 0 ) );
		later( () -> {
			field.setText( date );
			field.postActionEvent();
		} );
	}

	/** The start date is saved at once, the end date after the user confirms it (closing the question keeps it). */
	@Test
	public void t03_dates()
		throws Exception
	{
		enterDate( 0, "01.02.2026" );
		waitFor( "date1 saved", () -> sql( "SELECT date1 FROM contract WHERE id=" + cid ).equals( "2026-02-01" ) );
		String date2 = sql( "SELECT date2 FROM contract WHERE id=" + cid );
		enterDate( 2, "30.11.2027" );
		answer( "Вы уверены, что хотите изменить дату закрытия договора", JOptionPane.CLOSED_OPTION );
		ClientJobs.idle();
		assertEquals( date2, sql( "SELECT date2 FROM contract WHERE id=" + cid ) );
		enterDate( 2, "31.12.2027" );
		answer( "Вы уверены, что хотите изменить дату закрытия договора", JOptionPane.YES_OPTION );
		waitFor( "date2 saved", () -> sql( "SELECT date2 FROM contract WHERE id=" + cid ).equals( "2027-12-31" ) );
	}

	/** The contract is hidden after confirmation and shown again by unticking. */
	@Test
	public void t04_hidden()
		throws Exception
	{
		AbstractButton hidden = button( panel, "cbDel" );
		click( hidden );
		answer( "Вы уверены, что хотите сделать договор скрытым?", JOptionPane.YES_OPTION );
		waitFor( "hidden", () -> sql( "SELECT del FROM contract WHERE id=" + cid ).equals( "1" ) );
		click( hidden );
		waitFor( "shown", () -> sql( "SELECT del FROM contract WHERE id=" + cid ).equals( "0" ) );
	}

	private static ContractParamPanel params()
		throws Exception
	{
		return waitFor( "parameter editors", () -> {
			ContractParamPanel params = find( panel, ContractParamPanel.class, null );
			return params != null && field( params, "phoneEditor" ) != null ? params : null;
		} );
	}

	/**
	 * Clicks (count 1 or 2) with the left button on a cell of the table, as a user does, later on
	 * the event thread; the task ends when the click is handled and its message boxes are closed
	 * (for a click that opens a modal dialog: when the dialog is closed).
	 */
	private static FutureTask<Object> clickCell( JTable table, int row, int col, int count )
		throws Exception
	{
		FutureTask<Object> task = new FutureTask<Object>( () -> {
			table.changeSelection( row, col, false, false );
			java.awt.Rectangle cell = table.getCellRect( row, col, true );
			table.dispatchEvent( new java.awt.event.MouseEvent( table, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, java.awt.event.InputEvent.BUTTON1_MASK,
				cell.x + 2, cell.y + 2, count, false ) );
		}, null );
		later( task );
		return task;
	}

	/** Clicks the cell of column col in the row of parameter pid (pid N is row N-1). */
	private static FutureTask<Object> clickParam( int pid, int col, int count )
		throws Exception
	{
		return clickCell( field( params(), "tableContractParameters" ), pid - 1, col, count );
	}

	/** The value of parameter pid as the table shows it (on the event thread). */
	private static String shown( int pid )
	{
		return String.valueOf( ClientRobot.<JTable>field( find( panel, ContractParamPanel.class, null ), "tableContractParameters" ).getValueAt( pid - 1, 1 ) );
	}

	private static void editorOk()
		throws Exception
	{
		click( button( (JPanel)field( params(), "bGControlPanel_02" ), "ok" ) );
	}

	/** Parameters, text and flag: saved from the table's cells, the text's history shown by its history cell. */
	@Test
	public void t05_textAndFlag()
		throws Exception
	{
		TableContractParameters table = field( params(), "tableContractParameters" );
		edt( () -> table.setValueAt( "Ivanov", 0, 1 ) );
		edt( () -> table.setValueAt( Boolean.TRUE, 4, 1 ) );
		assertEquals( "Ivanov;1", sql( "SELECT val FROM contract_parameter_type_1 WHERE cid=" + cid + " UNION ALL SELECT val FROM contract_parameter_type_5 WHERE cid=" + cid ) );
		assertEquals( "Ivanov", onEdt( () -> shown( 1 ) ) );
		clickParam( 1, 2, 1 ).get();
		BGTable history = field( params(), "historyTable" );
		waitFor( "history", () -> history.getRowCount() == 1 && "Ivanov".equals( String.valueOf( history.getValueAt( 0, 0 ) ) ) );
		ContractParamPanel params = params();
		edt( () -> find( params, JButton.class, b -> " К списку параметров ".equals( b.getText() ) ).doClick( 0 ) );
	}

	/** Parameters, date and linked contract: the date picked in the calendar, the contract picked among the open ones. */
	@Test
	public void t06_dateAndContract()
		throws Exception
	{
		clickParam( 6, 1, 2 );
		seltevo.billing.module.common.CalendarDialog calendar = window( seltevo.billing.module.common.CalendarDialog.class, null );
		edt( () -> find( calendar, JButton.class, b -> "15".equals( b.getText() ) ).doClick( 0 ) );
		String date = new java.text.SimpleDateFormat( "yyyy-MM-15" ).format( new Date() );
		waitFor( "date saved", () -> sql( "SELECT val FROM contract_parameter_type_6 WHERE cid=" + cid ).equals( date ) );

		edt( () -> ShellFrame.getFrame().getTabbedPane().addTab( new ContractEditor( ShellFrame.getFrame(), other ) ) );
		clickParam( 8, 1, 2 );
		seltevo.billing.module.admin.DialogContractSelect select = window( seltevo.billing.module.admin.DialogContractSelect.class, null );
		edt( () -> {
			((seltevo.billing.module.common.ListItem)select.getSelectPanel().getList().getModel().getElementAt( 0 )).setSelected( true );
			button( select, "ok" ).doClick( 0 );
		} );
		waitFor( "contract shown", () -> "W-9".equals( shown( 8 ) ) );
		assertEquals( String.valueOf( other ), sql( "SELECT val FROM contract_parameter_type_8 WHERE cid=" + cid ) );
		edt( () -> ShellFrame.getFrame().getTabbedPane().setSelectedComponent( editor ) );
	}

	/** Parameters, e-mail with a subscription and service persons; a malformed address is refused with the server's message. */
	@Test
	public void t07_emailAndServices()
		throws Exception
	{
		clickParam( 3, 1, 2 ).get();
		EmailEditor email = field( params(), "emailEditor" );
		waitFor( "mailing list", () -> email.mail.get( 1 ) != null );
		edt( () -> ClientRobot.<JTextArea>field( email, "email" ).setText( "x@@y" ) );
		editorOk();
		waitFor( "refused", () -> errors.stream().anyMatch( e -> e.endsWith( "Domain contains illegal character" ) ) );
		errors.clear();
		edt( () -> {
			ClientRobot.<JTextArea>field( email, "email" ).setText( "ivanov@example.com" );
			email.mail.get( 1 ).setSel( true );
		} );
		editorOk();
		waitFor( "e-mail saved", () -> "ivanov@example.com/1".equals( sql( "SELECT e.email, m.mailid FROM contract_parameter_type_3 e JOIN contract_parameter_type_3_mail m ON m.eid=e.id WHERE e.cid=" + cid ) ) );

		clickParam( 4, 1, 2 ).get();
		ServiceEditor services = field( params(), "serviceEditor" );
		waitFor( "services", () -> services.serviceList.getModel().getSize() == 1 );
		edt( () -> {
			services.serviceList.setSelectedIndex( 0 );
			find( services.addressPanel, seltevo.billing.module.common.BGButton.class, null ).doClick( 0 );
		} );
		editorOk();
		waitFor( "service saved", () -> "2/1".equals( sql( "SELECT val1, val2 FROM contract_parameter_type_4 WHERE cid=" + cid ) ) );
	}

	/** Parameters, list and phone; a phone of too few digits is refused with the editor's message. */
	@Test
	public void t08_listAndPhone()
		throws Exception
	{
		clickParam( 7, 1, 2 ).get();
		ListParamEditor list = field( params(), "listEditor" );
		JList<?> values = field( list, "valuesList" );
		waitFor( "list values", () -> values.getModel().getSize() == 3 );
		edt( () -> values.setSelectedIndex( 1 ) );
		editorOk();
		waitFor( "list value shown", () -> "Blue".equals( shown( 7 ) ) );

		clickParam( 9, 1, 2 ).get();
		PhoneEditor phone = field( params(), "phoneEditor" );
		seltevo.billing.module.common.BGMaskTextField first = ClientRobot.<List<seltevo.billing.module.common.BGMaskTextField>>field( phone, "phones" ).get( 0 );
		edt( () -> {
			first.setText( 0, "7" );
			first.setText( 1, "347" );
			first.setText( 2, "212" );
		} );
		editorOk();
		waitFor( "refused", () -> errors.stream().anyMatch( e -> e.contains( "количество цифр в номере телефона, не равно 11" ) ) );
		errors.clear();
		edt( () -> first.setText( 2, "2123456" ) );
		editorOk();
		waitFor( "phone saved", () -> "73472123456".equals( sql( "SELECT phone FROM contract_parameter_type_phone_item WHERE cid=" + cid ) ) );
	}

	/** Parameters, address: the street found by its first letters has no house, so house 5 is made on it from the editor's new house form, then the address with a flat. */
	@Test
	public void t09_address()
		throws Exception
	{
		clickParam( 2, 1, 2 ).get();
		AddressEditor address = field( params(), "addressEditor" );
		seltevo.billing.module.common.BGComboBox street = field( address, "street" );
		JTextField typed = onEdt( () -> (JTextField)street.getEditor().getEditorComponent() );
		edt( () -> {
			typed.setText( "Mai" );
			// Key events go to the focus owner; the window has no focus here, so the field's listeners get it directly.
			for( java.awt.event.KeyListener listener : typed.getKeyListeners() )
			{
				listener.keyReleased( new java.awt.event.KeyEvent( typed, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_I, 'i' ) );
			}
		} );
		waitFor( "street found", () -> street.getItemCount() == 2 );
		BGTable found = field( address, "searchTable" );
		edt( () -> {
			street.setSelectedIndex( 1 );
			find( address, JButton.class, b -> "Найти".equals( b.getText() ) ).doClick( 0 );
		} );
		AbstractButton newHouse = field( address, "newHouseButton" );
		waitFor( "no house found", () -> found.getColumnCount() == 2 && found.getRowCount() == 0 && newHouse.isEnabled() );
		click( newHouse );
		seltevo.billing.module.contract.directory.HouseEditor house = field( address, "houseEditor" );
		waitFor( "house form", () -> house.isShowing() );
		edt( () -> {
			house.city.setSelectedIndex( 1 );
			house.house.setText( "5" );
			house.amount.setText( "20" );
		} );
		editorOk();
		JTextField flat = field( address, "flat" );
		waitFor( "address form", () -> flat.isShowing() );
		edt( () -> flat.setText( "12" ) );
		editorOk();
		// The duplicate check answers with the licence note (status "message"), which the editor takes for duplicates.
		answer( "Аналогичный адрес есть в", JOptionPane.YES_OPTION );
		waitFor( "address saved", () -> "1/12/Main/5/20".equals( sql( "SELECT p.hid, p.flat, s.title, h.house, h.amount FROM contract_parameter_type_2 p"
			+ " JOIN address_house h ON h.id=p.hid JOIN address_street s ON s.id=h.streetid WHERE p.cid=" + cid ) ) );
		waitFor( "address shown", () -> shown( 2 ).contains( "Main" ) );
	}

	/** Parameter group: the group chosen for the contract shows its parameters only; then all again. */
	@Test
	public void t10_group()
		throws Exception
	{
		JComboBox<?> groups = field( params(), "groups" );
		JTable table = field( params(), "tableContractParameters" );
		edt( () -> groups.setSelectedIndex( 1 ) );
		settle();
		assertEquals( "1/1", sql( "SELECT pgid FROM contract WHERE id=" + cid ) + "/" + onEdt( () -> table.getRowCount() ) );
		edt( () -> groups.setSelectedIndex( 0 ) );
		settle();
		assertEquals( "0/9", sql( "SELECT pgid FROM contract WHERE id=" + cid ) + "/" + onEdt( () -> table.getRowCount() ) );
	}

	private static ContractObjectEditor objects()
		throws Exception
	{
		return waitFor( "objects section", () -> find( panel, ContractObjectEditor.class, c -> c.isShowing() ) );
	}

	private static String objectIds( int contract )
		throws Exception
	{
		return sql( "SELECT id FROM object WHERE cid=" + contract + " ORDER BY pos" );
	}

	private static void selectObject( BGTable table, String id )
	{
		for( int row = 0; row < table.getRowCount(); row++ )
		{
			if( id.equals( table.getRowID( row, "id" ) ) )
			{
				table.setRowSelectionInterval( row, row );
			}
		}
	}

	/**
	 * An object of the type picked is made and copied, the copy moved up, then to the other
	 * open contract; a second copy is deleted after confirmation.
	 */
	@Test
	public void t11_objects()
		throws Exception
	{
		edt( () -> ClientRobot.<seltevo.billing.module.common.table.tree.JTreeTable>field( panel, "tree" ).getTree()
			.setSelectionPath( new javax.swing.tree.TreePath( ClientRobot.<BGTreeNode>field( panel, "objects" ).getPath() ) ) );
		ContractObjectEditor objects = objects();
		edt( () -> button( objects, "newItem" ).doClick( 0 ) );
		TypeSelectPanel types = field( objects, "typeSelect" );
		JList<?> typeList = field( types, "typeList" );
		waitFor( "types", () -> typeList.getModel().getSize() == 1 );
		edt( () -> {
			typeList.setSelectedIndex( 0 );
			button( types, "ok" ).doClick( 0 );
		} );
		BGTable table = field( objects, "table" );
		waitFor( "object listed", () -> table.getRowCount() == 1 );
		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			button( objects, "copyItem" ).doClick( 0 );
			table.setRowSelectionInterval( 1, 1 );
			button( objects, "upItem" ).doClick( 0 );
		} );
		assertEquals( "2;1", objectIds( cid ) );

		// Row chosen and command given in one go: the contract tree's reloads may clear the selection.
		later( () -> {
			selectObject( table, "2" );
			find( table.getComponentPopupMenu(), JMenuItem.class, i -> "Перенести в другой договор...".equals( i.getText() ) ).doClick( 0 );
		} );
		seltevo.billing.module.admin.DialogContractSelect select = window( seltevo.billing.module.admin.DialogContractSelect.class, null );
		edt( () -> {
			((seltevo.billing.module.common.ListItem)select.getSelectPanel().getList().getModel().getElementAt( 0 )).setSelected( true );
			button( select, "ok" ).doClick( 0 );
		} );
		waitFor( "copy moved", () -> table.getRowCount() == 1 );
		assertEquals( "1/2", objectIds( cid ) + "/" + objectIds( other ) );

		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			button( objects, "copyItem" ).doClick( 0 );
		} );
		later( () -> {
			selectObject( table, "3" );
			button( objects, "deleteItem" ).doClick( 0 );
		} );
		answer( "Удалить объект?", JOptionPane.YES_OPTION );
		waitFor( "copy deleted", () -> table.getRowCount() == 1 );
		assertEquals( "1", objectIds( cid ) );
	}

	/** Title and period of the object, its text and list values (none picked is refused), the text's history; the modules tab loads. */
	@Test
	public void t12_objectParameters()
		throws Exception
	{
		ContractObjectEditor objects = objects();
		BGTable table = field( objects, "table" );
		clickCell( table, 0, 0, 1 ).get();
		ObjectParamEditor editor = waitFor( "object editor", () -> find( objects, ObjectParamEditor.class, null ) );
		JTable values = field( editor, "tableObjectParameters" );
		waitFor( "object parameters", () -> values.getRowCount() == 3 );
		edt( () -> {
			ClientRobot.<JTextField>field( editor, "title_TF" ).setText( "Main router" );
			ClientRobot.<seltevo.billing.module.common.BGControlPanelPeriodNoB>field( editor, "period" ).setDateString1( "01.03.2026" );
			find( editor, JButton.class, b -> "Применить".equals( b.getText() ) ).doClick( 0 );
			values.setValueAt( "SN-1", 0, 1 );
		} );
		assertEquals( "Main router/2026-03-01/SN-1", sql( "SELECT o.title, o.date1, v.value FROM object o JOIN object_param_value_text v ON v.object_id=o.id WHERE o.cid=" + cid ) );

		clickCell( values, 1, 1, 2 ).get();
		JList<?> list = field( field( editor, "listEditor" ), "valuesList" );
		waitFor( "list values", () -> list.getModel().getSize() > 1 );
		edt( () -> list.clearSelection() );
		click( button( editor, "ok" ) );
		waitFor( "refused", () -> errors.remove( "Выберите значение!" ) );
		edt( () -> list.setSelectedIndex( list.getModel().getSize() - 1 ) );
		click( button( editor, "ok" ) );
		waitFor( "list value saved", () -> "1".equals( sql( "SELECT value FROM object_param_value_list WHERE param_id=2" ) ) );

		clickCell( values, 0, 2, 1 ).get();
		BGTable history = field( editor, "historyTable" );
		waitFor( "history", () -> history.getRowCount() == 1 && "SN-1".equals( String.valueOf( history.getValueAt( 0, 0 ) ) ) );
		JTabbedPane tabs = find( field( objects, "objectEditor" ), JTabbedPane.class, null );
		edt( () -> tabs.setSelectedIndex( 1 ) );
		waitFor( "modules tab", () -> find( tabs, ObjectModuleEditor.class, c -> c.isShowing() ) );
	}

	/** A tariff plan bound to the object as an entity of module 1, in the panel a module's service panel opens. */
	@Test
	public void t13_entityTariffs()
		throws Exception
	{
		EntityTariffsPropertiesPanel tariffs = onEdt( () -> new EntityTariffsPropertiesPanel() );
		JTabbedPane tabs = onEdt( () -> new JTabbedPane() );
		edt( () -> {
			tabs.add( tariffs, "Тарифы" );
			// As a module's service panel opens its tabs for object 1 (entity of module 1).
			new seltevo.billing.module.services.ServicePanel()
			{
				{
					parentFrame = ShellFrame.getFrame();
					this.cid = ContractWindowTest.cid;
					this.mid = 1;
					this.objectId = 1;
					setParams( tabs, new HashMap<String, Object>( Map.of( "id", "1" ) ) );
					initServiceSubPanel( tabs, 1 );
				}
			};
			button( tariffs, "newItem" ).doClick( 0 );
		} );
		edt( () -> {
			button( (JPanel)field( tariffs, "okCancel" ), "ok" ).doClick( 0 );
			tariffs.updateData();
		} );
		assertEquals( "1/1/1/0", sql( "SELECT tpid, emid, eid, pos FROM contract_tariff WHERE cid=" + cid ) );

		// The plan reloaded and its position changed.
		BGTable table = field( tariffs, "table" );
		edt( () -> {
			tariffs.setData();
			table.setRowSelectionInterval( 0, 0 );
			button( tariffs, "editItem" ).doClick( 0 );
			ClientRobot.<JTextField>field( tariffs, "colTf" ).setText( "2" );
			button( (JPanel)field( tariffs, "okCancel" ), "ok" ).doClick( 0 );
			tariffs.updateData();
		} );
		assertEquals( "1/1/1/2", sql( "SELECT tpid, emid, eid, pos FROM contract_tariff WHERE cid=" + cid ) );
	}
}
