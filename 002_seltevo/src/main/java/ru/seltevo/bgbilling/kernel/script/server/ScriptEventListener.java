package ru.seltevo.bgbilling.kernel.script.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.ScriptMachineManager;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Feeds the contract events to the behaviour scripts: every Event processed by the contract
 * event processor (seltevo.billing.server.script.bean.event.EventProcessor) reaches this listener
 * through the kernel event processor.
 */
public class ScriptEventListener
	implements EventListener<Event>
{
	private static final Logger log = Logger.getLogger( ScriptEventListener.class );

	private final Setup setup;
	// null - the scripts run in the thread that processes the event, on its connection
	private final ExecutorService executor;

	private ScriptEventListener( Setup setup, boolean async )
	{
		this.setup = setup;

		if( async )
		{
			executor = Executors.newSingleThreadExecutor( runnable -> {
				Thread thread = new Thread( runnable, "ScriptEventListener" );
				thread.setDaemon( true );
				return thread;
			} );
		}
		else
		{
			executor = null;
		}
	}

	/**
	 * Registers the listener. Without async the scripts run while the event is processed, so
	 * they can set an error on it or fill it before the code that raised it goes on; with async
	 * they run later, one event after another, on a connection of their own.
	 */
	public static void start( Setup setup, boolean async )
	{
		try
		{
			EventProcessor.getInstance().addListener( new ScriptEventListener( setup, async ), Event.class );
			log.info( "Script event listener started" + (async ? " (async)" : "") );
		}
		catch( BGException e )
		{
			log.error( "Can't start script event listener: " + e.getMessage(), e );
		}
	}

	@Override
	public void notify( Event event, EventListenerContext context )
		throws BGException
	{
		if( executor == null )
		{
			runScripts( event, context.getConnection() );
			return;
		}

		executor.execute( () -> {
			Connection con = null;
			try
			{
				con = setup.getDBConnectionFromPool();
				runScripts( event, con );
			}
			catch( Exception e )
			{
				log.error( "Error in scripts on " + event + ": " + e.getMessage(), e );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		} );
	}

	/**
	 * Runs the functions bound to event.getEventTypeKey() ("moduleId_typeId"): the global event
	 * functions (script 0) and the functions of the scripts bound to the contract
	 * (contract_script) on the current date.
	 */
	private void runScripts( Event event, Connection con )
		throws BGException
	{
		Set<Integer> scriptIds = new HashSet<Integer>();
		if( event.getContractID() > 0 )
		{
			Calendar now = Calendar.getInstance();
			for( ContractScript contractScript : new ContractScriptManager( con ).getContractScriptList( event.getContractID() ) )
			{
				if( TimeUtils.dateInRange( now, contractScript.getDate1(), contractScript.getDate2() ) )
				{
					scriptIds.add( contractScript.getScriptID() );
				}
			}
		}

		ScriptMachineManager.getManager().runEventFunctions( setup, con, event, scriptIds );
	}
}
