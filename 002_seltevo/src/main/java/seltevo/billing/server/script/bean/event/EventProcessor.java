package seltevo.billing.server.script.bean.event;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Processes contract events: first the extra processor (kernel, modules, plugins), then the
 * listeners of the kernel event processor that take this Event class (the behaviour scripts, see
 * ScriptEventListener).
 * <p>
 * Until initProcessor is called (the server does not call it when no.event.process is set) the
 * processor is disabled and events are dropped.
 */
public class EventProcessor
{
	private static final Logger log = Logger.getLogger( EventProcessor.class );

	private static volatile EventProcessor processor = new EventProcessor( null, false, null );

	private final Setup setup;
	private final ExtraEventProcessor extraProcessor;
	// thread that handles the events of addEvent in their order; null - addEvent handles them at once
	private final ExecutorService queue;

	private EventProcessor( Setup setup, boolean async, ExtraEventProcessor extraProcessor )
	{
		this.setup = setup;
		this.extraProcessor = extraProcessor;

		if( setup != null && async )
		{
			queue = Executors.newSingleThreadExecutor( runnable -> {
				Thread thread = new Thread( runnable, "EventProcessor" );
				thread.setDaemon( true );
				return thread;
			} );
		}
		else
		{
			queue = null;
		}
	}

	/**
	 * Starts the processor of this program. With async the events of addEvent are handled one by
	 * one by a background thread, otherwise at once in the thread that adds them.
	 */
	public static synchronized void initProcessor( Setup setup, boolean async, ExtraEventProcessor extraProcessor )
	{
		EventProcessor old = processor;
		processor = new EventProcessor( setup, async, extraProcessor );

		if( old.queue != null )
		{
			old.queue.shutdown();
		}

		log.info( "Event processor started" + (async ? " (queued)" : "") );
	}

	public static EventProcessor getProcessor()
	{
		return processor;
	}

	/**
	 * Handles the event at once on the caller's connection, so handlers can set an error on it or
	 * fill it with data before the caller goes on. Returns false when some handler failed.
	 */
	public boolean processEvent( Connection con, Event event )
	{
		if( setup == null )
		{
			log.debug( "Event processor is not started, skip " + event );
			return true;
		}

		boolean result = true;

		if( extraProcessor != null )
		{
			result = extraProcessor.processEvent( setup, con, event, null );
		}

		try
		{
			ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request( event, con );
		}
		catch( BGException e )
		{
			log.error( "Error processing " + event + ": " + e.getMessage(), e );
			result = false;
		}

		return result;
	}

	/**
	 * Handles the event after the change behind it is done, on a connection of its own.
	 */
	public void addEvent( Event event )
	{
		if( setup == null )
		{
			log.debug( "Event processor is not started, skip " + event );
			return;
		}

		if( queue != null )
		{
			queue.execute( () -> processWithOwnConnection( event ) );
		}
		else
		{
			processWithOwnConnection( event );
		}
	}

	private void processWithOwnConnection( Event event )
	{
		Connection con = null;
		try
		{
			con = setup.getDBConnectionFromPool();
			processEvent( con, event );
		}
		catch( Exception e )
		{
			log.error( "Error processing " + event + ": " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
