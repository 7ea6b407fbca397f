package seltevo.billing.module.tariff;

import static org.junit.Assert.*;
import static seltevo.billing.ClientRobot.*;
import static seltevo.billing.module.contract.directory.DirectoryJobsTest.*;

import java.awt.Window;
import java.util.*;

import javax.swing.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import seltevo.billing.ClientRobot;
import seltevo.billing.server.TestServer;

/**
 * Jobs 65-72: tariff plans, their trees, groups, options, time types and maps, run from the running
 * client's menu or the module configuration tab that holds them.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TariffJobsTest
{
	@BeforeClass
	public static void start()
		throws Exception
	{
		login();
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

	/** Selects the list item with this text, as a click does. */
	static void pick( JList<?> list, String text )
		throws Exception
	{
		waitFor( text, () -> {
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				if( text.equals( String.valueOf( list.getModel().getElementAt( i ) ) ) )
				{
					list.setSelectedIndex( i );
					return true;
				}
			}
			return false;
		} );
		idle();
	}

	/** Job 65: two plans made and set up, one copied and one deleted; deleting with none chosen gives the panel's message. */
	@Test
	public void j65_tariffPlans()
		throws Exception
	{
		menu( "Тарифные планы" );
		NewTariffPlanEditor plans = tab( NewTariffPlanEditor.class );
		JList<?> list = field( plans, "tariffList" );
		JTextField title = field( plans, "tariffPlanTitle" );
		for( String name : new String[] { "Домашний", "Офис" } )
		{
			SwingUtilities.invokeLater( plans::newItem );
			idle();
			pick( list, "New tariff plan" );
			edt( () -> {
				title.setText( name );
				ClientRobot.<JCheckBox>field( plans, "isUsedCheckBox" ).setSelected( true );
				ClientRobot.<JButton>field( plans, name.equals( "Домашний" ) ? "physButton" : "urButton" ).doClick( 0 );
			} );
			click( find( plans, JButton.class, b -> "Применить".equals( b.getText() ) ) );
			idle();
		}
		assertEquals( "Домашний|1|1;Офис|1|2", db( "SELECT title, actual, face FROM tariff_plan ORDER BY id" ) );

		pick( list, "Офис" );
		SwingUtilities.invokeLater( plans::copyItem );
		answer( "Скопировать тариф?", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "2", db( "SELECT count(*) FROM tariff_plan WHERE title LIKE '%Офис%'" ) );
		pick( list, "Домашний" );
		SwingUtilities.invokeLater( plans::deleteItem );
		answer( "Домашний", JOptionPane.YES_OPTION );
		idle();
		assertEquals( "0", db( "SELECT count(*) FROM tariff_plan WHERE title='Домашний'" ) );
		edt( () -> list.clearSelection() );
		SwingUtilities.invokeLater( plans::deleteItem );
		expectError( "Выберите план для удаления!" );
	}
}
