package seltevo.billing.module.contract;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.seltevo.bgbilling.kernel.contract.status.client.ContractStatusMonitorPanel;
import ru.seltevo.bgbilling.kernel.contract.status.client.ContractStatusMonitorTabPanel;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import seltevo.billing.ClientRobot;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.ClientJobs;
import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.groupaction.AddContractGroup;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.pattern.PatternEditor;
import seltevo.billing.server.TestServer;

/**
 * Contract jobs (find, create, wrap, delete, patterns, deletion rules, archives, mass
 * operations, status monitor, mailing messages) run from the client's menu against the test server.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractJobsTest
	extends ClientJobs
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		// archives of earlier runs stay in the test server's folder
		File[] archives = new File( "target/server-test/archive" ).listFiles();
		for( File archive : archives != null ? archives : new File[0] )
		{
			archive.delete();
		}
		login();
		TestServer.execute( "UPDATE contract_group SET enable=1, title='Группа 2' WHERE id=2" );
	}

	/** Once the table lists one row, it is chosen and deleted by delete after the confirmation; the table is then empty. */
	private static void deleteOnlyRow( BGTable table, Runnable delete, String question )
		throws Exception
	{
		waitFor( "row listed", () -> table.getRowCount() == 1 );
		edt( () -> table.setRowSelectionInterval( 0, 0 ) );
		SwingUtilities.invokeLater( delete );
		answer( question, JOptionPane.YES_OPTION );
		waitFor( "row deleted", () -> table.getRowCount() == 0 );
	}

	/** Two contracts found by number mask and opened, each in its own contract window. */
	@Test
	public void t01_findAndOpen()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract (id, title, date1) VALUES (101, 'FO-1', CURDATE()), (102, 'FO-2', CURDATE())" );
		menu( "Найти договор" );
		ContractOpen open = tab( ContractOpen.class );
		JList<?> list = field( open, "contractList" );
		edt( () -> {
			JTextField mask = field( open, "contractMask" );
			mask.setText( "FO-" );
			mask.postActionEvent();
		} );
		waitFor( "two found", () -> list.getModel().getSize() == 2 );
		click( button( open, "ok" ) );
		// the opening with nothing chosen is refused with the code's own message first
		waitFor( "refusal", () -> errors.remove( "Не выбран договор!" ) );
		edt( () -> list.setSelectionInterval( 0, 1 ) );
		click( button( open, "ok" ) );
		waitFor( "two windows", () -> Arrays.stream( ShellFrame.getFrame().getTabbedPane().getTabs() )
			.filter( t -> t instanceof ContractEditor ).count() == 2 );
		assertEquals( "FO-2", tab( ContractEditor.class ).getContractTitle() );
	}

	/** The selected tab if it is a contract window (on the event thread). */
	private static ContractEditor editor()
	{
		Object tab = ShellFrame.getFrame().getTabbedPane().getSelectedTab();
		return tab instanceof ContractEditor ? (ContractEditor)tab : null;
	}

	/** Chooses the pattern with this title in the pattern dialog the menu item opens, and presses OK. */
	private static void choosePattern( String menuItem, String pattern )
		throws Exception
	{
		menu( menuItem );
		PatternSelectedDialog dialog = window( PatternSelectedDialog.class, null );
		JList<?> list = field( dialog, "patternList" );
		waitFor( "pattern " + pattern, () -> {
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				if( pattern.equals( list.getModel().getElementAt( i ).toString() ) )
				{
					list.setSelectedIndex( i );
					return true;
				}
			}
			return false;
		} );
		edt( () -> {
			Calendar date = Calendar.getInstance();
			date.add( Calendar.MONTH, -1 );
			ClientRobot.<BGControlPanelDate>field( dialog, "date" ).setDateCalendar( date );
		} );
		click( button( dialog, "ok" ) );
	}

	/** A contract made from a pattern gets its title by the pattern's mask and its groups, and opens. */
	@Test
	public void t02_newFromPattern()
		throws Exception
	{
		TestServer.execute( "INSERT INTO contract_pattern (id, title, gr, name_pattern) VALUES (1, 'Образец', 4, 'N-${number:3}')" );
		choosePattern( "Новый договор", "Образец" );
		waitFor( "contract window", () -> editor() != null && "N-001".equals( editor().getContractTitle() ) );
		assertEquals( "4", TestServer.value( "SELECT gr FROM contract WHERE title='N-001'" ) );
	}

	/** The open contract is re-registered under the pattern; the new contract opens. */
	@Test
	public void t03_wrap()
		throws Exception
	{
		choosePattern( "Переоформить договор", "Образец" );
		waitFor( "new contract window", () -> editor() != null && "N-002".equals( editor().getContractTitle() ) );
		assertNotNull( TestServer.value( "SELECT date2 FROM contract WHERE title='N-001'" ) );
	}

	/** The open contract is deleted after confirmation, saved to the archive first; its window closes. */
	@Test
	public void t04_delete()
		throws Exception
	{
		int tabs = onEdt( () -> ShellFrame.getFrame().getTabbedPane().getTabCount() );
		menu( "Удалить договор" );
		answer( "Удалить договор N-002?", JOptionPane.YES_OPTION );
		answer( "Сохранить договор в архиве", JOptionPane.YES_OPTION );
		waitFor( "window closed", () -> ShellFrame.getFrame().getTabbedPane().getTabCount() == tabs - 1 );
		assertNull( TestServer.value( "SELECT id FROM contract WHERE title='N-002'" ) );
	}

	/** A pattern is chosen in the pattern editor, its title and title mask changed and saved. */
	@Test
	public void t05_editPattern()
		throws Exception
	{
		menu( "Шаблоны договоров" );
		PatternEditor editor = tab( PatternEditor.class );
		edt( () -> {
			ClientRobot.<JList<?>>field( editor, "patternList" ).setSelectedIndex( 0 );
			editor.editItem();
			ClientRobot.<JTextField>field( editor, "patternTitle" ).setText( "Образец юр." );
			ClientRobot.<JTextField>field( editor, "namePatternTf" ).setText( "U-${number:2}" );
			ClientRobot.<JToggleButton>field( editor, "faceUr" ).setSelected( true );
		} );
		click( find( editor, BGButtonPanelRestoreOkCancelHelp.class, null ).getButtonOK() );
		waitFor( "saved", () -> "Образец юр./U-${number:2}/1/4".equals( TestServer.value( "SELECT CONCAT_WS('/', title, name_pattern, fc, gr) FROM contract_pattern WHERE id=1" ) ) );
	}

	/** A rule by time and one by sum are saved for group 2; the rule by sum is then deleted. */
	@Test
	public void t06_deletionRules()
		throws Exception
	{
		menu( "Правила удаления договоров" );
		DeleteContractEditor editor = field( tab( DeleteContractManager.class ), "deleteEditor" );
		RuleEditor rule = field( editor, "serviceConditionEditor" );
		JButton ok = find( editor, BGButtonPanelRestoreOkCancelHelp.class, null ).getButtonOK();
		for( String[] values : new String[][] { { "Закрытые", "6", "" }, { "Должники", "3", "100" } } )
		{
			edt( () -> {
				if( values[2].length() > 0 )
				{
					ClientRobot.<JComboBox<?>>field( editor, "servicesBox" ).setSelectedIndex( 1 );
				}
				editor.newItem();
				ClientRobot.<JTextField>field( rule, "name" ).setText( values[0] );
				ClientRobot.<JTextField>field( rule, values[2].length() > 0 ? "timem" : "time" ).setText( values[1] );
				ClientRobot.<JTextField>field( rule, "money" ).setText( values[2] );
				ClientRobot.<BGControlPanelListSelect>field( rule, "groups" ).setListValues( "2" );
			} );
			click( ok );
		}
		waitFor( "rules saved", () -> "Закрытые/6/4 Должники/3/4/100.00".equals( TestServer.value( "SELECT CONCAT_WS(' ', "
			+ "(SELECT CONCAT_WS('/', name, time, gr) FROM contract_delete_time), (SELECT CONCAT_WS('/', name, time, gr, money) FROM contract_delete_money))" ) ) );
		deleteOnlyRow( field( editor, "tableDeleteMoney" ), editor::deleteItem, "Удалить правило?" );
		assertEquals( "0", TestServer.value( "SELECT COUNT(*) FROM contract_delete_money" ) );
	}

	/** The archive of the contract deleted in t04_delete is listed, shown and restored. */
	@Test
	public void t07_archives()
		throws Exception
	{
		DeleteContractViewer viewer = field( tab( DeleteContractManager.class ), "deleteViewer" );
		BGTable archives = field( viewer, "archivesTable" );
		edt( () -> ClientRobot.<JButton>field( viewer, "filterButton" ).doClick( 0 ) );
		waitFor( "archive listed", () -> archives.getRowCount() == 1 );
		edt( () -> {
			archives.setRowSelectionInterval( 0, 0 );
			ClientRobot.<JButton>field( viewer, "viewButton" ).doClick( 0 );
		} );
		String content = onEdt( () -> ClientRobot.<JTextArea>field( viewer, "archiveContent_TA" ).getText() );
		assertTrue( content, content.contains( "N-002" ) );
		click( field( viewer, "restoreButton" ) );
		answer( "Восстановить договор?", JOptionPane.YES_OPTION );
		waitFor( "restored", () -> messages.contains( "Договор восстановлен" ) );
		assertNotNull( TestServer.value( "SELECT id FROM contract WHERE title='N-002'" ) );
	}

	/** The two contracts found in t01_findAndOpen are taken into the mass operations tab and added to group 2 at once. */
	@Test
	public void t08_massOperation()
		throws Exception
	{
		menu( "Групповые операции" );
		ContractGroupOperation operation = tab( ContractGroupOperation.class );
		String title = "Добавление/Удаление договоров в группу/из группы";
		edt( () -> {
			find( operation, JButton.class, b -> "Договоры".equals( b.getText() ) ).doClick( 0 );
			find( operation, JCheckBox.class, b -> title.equals( b.getText() ) && b.isVisible() ).doClick( 0 );
			ClientRobot.<BGControlPanelListSelect>field( find( operation, AddContractGroup.class, null ), "groups" ).setListValues( "2" );
		} );
		assertEquals( 2, (int)onEdt( () -> ClientRobot.<BGControlPanelListSelect>field( operation, "list" ).getList().getModel().getSize() ) );
		click( find( operation, JButton.class, b -> "Все".equals( b.getText() )
			&& SwingUtilities.getAncestorOfClass( BGControlPanelListSelect.class, b ) == null ) );
		waitFor( "groups set", () -> "4,4".equals( TestServer.value( "SELECT GROUP_CONCAT(gr ORDER BY id) FROM contract WHERE id IN (101, 102)" ) ) );
	}

	/** The monitor makes its balance dump, finds the active contracts and disables two of them at once. */
	@Test
	public void t09_statusMonitor()
		throws Exception
	{
		menu( "Монитор статусов" );
		ContractStatusMonitorPanel monitor = field( tab( ContractStatusMonitorTabPanel.class ), "contractStatusMonitorPanel" );
		BGTable table = field( monitor, "table" );
		StatusControlPanel control = field( monitor, "statusControl" );
		edt( () -> {
			ClientRobot.<JButton>field( monitor, "dumpButton" ).doClick( 0 );
			ClientRobot.<BGControlPanelListSelect>field( monitor, "statuses" ).setListValues( "0" );
			ClientRobot.<JButton>field( monitor, "findButton" ).doClick( 0 );
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				if( Arrays.asList( "101", "102" ).contains( table.getRowID( row, "cid" ) ) )
				{
					table.addRowSelectionInterval( row, row );
				}
			}
			ClientRobot.<JComboBox<?>>field( control, "statusCb" ).setSelectedIndex( 1 );
			ClientRobot.<BGControlPanelDateNoB>field( control, "dateFromP" ).setDateCalendar( Calendar.getInstance() );
		} );
		click( control.getOkButton() );
		answer( "Установить статус 2 договорам?", JOptionPane.YES_OPTION );
		waitFor( "statuses set", () -> "2,2".equals( TestServer.value( "SELECT GROUP_CONCAT(status ORDER BY id) FROM contract WHERE id IN (101, 102)" ) ) );
	}

	/** A message for the list "Новости" is saved, then deleted. */
	@Test
	public void t10_mailingMessage()
		throws Exception
	{
		TestServer.execute( "INSERT INTO mail_list (id, title) VALUES (1, 'Новости')" );
		menu( "Рассылки" );
		MailManager manager = tab( MailManager.class );
		MailManagerEditor editor = field( manager, "mailManagerEditor" );
		edt( () -> {
			manager.newItem();
			editor.subject.setText( "Тариф" );
			editor.text.setText( "С января новый тариф." );
			editor.mail.get( 1 ).setSel( true );
		} );
		click( find( manager, BGButtonPanelRestoreOkCancelHelp.class, null ).getButtonOK() );
		waitFor( "message saved", () -> "Тариф/С января новый тариф./1".equals(
			TestServer.value( "SELECT CONCAT_WS('/', m.subject, m.text, t.eid) FROM mail_list_message m JOIN mail_temp t ON t.id=m.id" ) ) );
		deleteOnlyRow( field( manager, "table" ), manager::deleteItem, "удалить рассылку" );
		assertEquals( "0", TestServer.value( "SELECT (SELECT COUNT(*) FROM mail_temp) + (SELECT COUNT(*) FROM mail_list_message)" ) );
	}
}
