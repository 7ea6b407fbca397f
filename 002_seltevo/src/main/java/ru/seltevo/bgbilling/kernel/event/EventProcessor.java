package ru.seltevo.bgbilling.kernel.event;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Delivers events to the listeners registered for the event's class or one of its supertypes, in
 * the order they were registered, in the thread that fires the event.
 */
public class EventProcessor
{
	private static final Logger log = Logger.getLogger( EventProcessor.class );

	private static final EventProcessor instance = new EventProcessor();

	private final List<Registration<?>> registrations = new CopyOnWriteArrayList<Registration<?>>();

	private EventProcessor()
	{
	}

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public <T> void addListener( EventListener<T> listener, Class<T> eventClass )
		throws BGException
	{
		registrations.add( new Registration<T>( listener, eventClass ) );
		log.debug( "Added listener " + listener + " for " + eventClass.getName() );
	}

	/**
	 * Fires the event and returns it, so the caller reads what the listeners put into it (an
	 * error, collected data).
	 */
	public <T> T request( T event )
		throws BGException
	{
		return request( event, null );
	}

	/**
	 * As request(T), the listeners work on the caller's connection.
	 */
	public <T> T request( T event, Connection con )
		throws BGException
	{
		fire( event, con );
		return event;
	}

	/**
	 * Tells the listeners about something that has happened.
	 */
	public void publish( Object event )
		throws BGException
	{
		fire( event, null );
	}

	/**
	 * Every listener is called even when an earlier one failed; the first failure is thrown
	 * afterwards.
	 */
	private void fire( Object event, Connection con )
		throws BGException
	{
		BGException failure = null;
		EventListenerContext context = new EventListenerContext( con );
		try
		{
			for( Registration<?> registration : registrations )
			{
				if( !registration.eventClass.isInstance( event ) )
				{
					continue;
				}

				try
				{
					registration.deliver( event, context );
				}
				catch( BGException e )
				{
					log.error( "Listener " + registration.listener + " failed on " + event + ": " + e.getMessage(), e );
					if( failure == null )
					{
						failure = e;
					}
				}
				catch( RuntimeException e )
				{
					log.error( "Listener " + registration.listener + " failed on " + event + ": " + e.getMessage(), e );
					if( failure == null )
					{
						failure = new BGException( e );
					}
				}
			}
		}
		finally
		{
			context.close();
		}

		if( failure != null )
		{
			throw failure;
		}
	}

	private static class Registration<T>
	{
		private final EventListener<T> listener;
		private final Class<T> eventClass;

		private Registration( EventListener<T> listener, Class<T> eventClass )
		{
			this.listener = listener;
			this.eventClass = eventClass;
		}

		private void deliver( Object event, EventListenerContext context )
			throws BGException
		{
			listener.notify( eventClass.cast( event ), context );
		}
	}
}
