package seltevo.billing.server.script.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Кэш машин функций скриптов поведения программы: для каждого типа события - привязанные к нему
 * функции, для каждой функции - её машина (ScriptMachine) с уже выполненным телом. После правки
 * или удаления функций кэш сбрасывается (flushCache, в других программах - по ScriptFlushEvent).
 */
public class ScriptMachineManager
{
	private static final Logger log = Logger.getLogger( ScriptMachineManager.class );

	private static final ScriptMachineManager manager = new ScriptMachineManager();

	// event type key "moduleID_eventID" -> the functions of all scripts bound to it
	private final Map<String, List<Function>> eventFunctions = new HashMap<String, List<Function>>();
	// function id -> machine
	private final Map<Integer, ScriptMachine> machines = new HashMap<Integer, ScriptMachine>();

	private ScriptMachineManager()
	{
	}

	public static ScriptMachineManager getManager()
	{
		return manager;
	}

	/**
	 * Forgets the functions and their machines; they are read again on the next event.
	 */
	public synchronized void flushCache()
	{
		eventFunctions.clear();
		machines.clear();
		log.info( "Script cache flushed" );
	}

	/**
	 * Runs on the event the functions bound to its type: the global event functions (script 0)
	 * first, then those of the scripts scriptIds, each writing its report to the contract script
	 * log. con is the connection of the event, the functions get it.
	 */
	public void runEventFunctions( DefaultServerSetup setup, Connection con, Event event, Collection<Integer> scriptIds )
		throws BGException
	{
		for( ScriptMachine machine : getEventMachines( con, event.getEventTypeKey(), scriptIds ) )
		{
			machine.runScript( setup, con, event, true );
		}
	}

	private synchronized List<ScriptMachine> getEventMachines( Connection con, String eventTypeKey, Collection<Integer> scriptIds )
		throws BGException
	{
		List<Function> functions = eventFunctions.get( eventTypeKey );
		if( functions == null )
		{
			functions = new FunctionManager( con ).getEventFunctions( eventTypeKey );
			eventFunctions.put( eventTypeKey, functions );
		}

		List<ScriptMachine> result = new ArrayList<ScriptMachine>();
		for( Function function : functions )
		{
			if( function.getScriptId() != 0 && !scriptIds.contains( function.getScriptId() ) )
			{
				continue;
			}
			ScriptMachine machine = machines.get( function.getId() );
			if( machine == null )
			{
				machine = new ScriptMachine( new ScriptInstance( function ) );
				machines.put( function.getId(), machine );
			}
			result.add( machine );
		}
		return result;
	}
}
