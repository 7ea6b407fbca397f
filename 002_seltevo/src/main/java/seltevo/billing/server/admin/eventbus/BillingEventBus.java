package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.ThreadSafeEventService;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Bus that carries BillingBusEvent between the billing programs (server, scheduler, data loader)
 * through the table bus_event of the common database.
 * <p>
 * A sending program writes each published event to the table. A receiving program reads the new
 * rows every eventbus.poll.period seconds and hands them, in one list per reading, to its
 * listeners. In a program that does not send, a published event goes straight to its own
 * listeners.
 */
public class BillingEventBus
{
	private static final Logger log = Logger.getLogger( BillingEventBus.class );

	private static final String TOPIC = "billing.bus";
	// rows older than this are deleted by the senders
	private static final long KEEP_TIME = 24L * 60 * 60 * 1000;
	private static final long CLEAN_PERIOD = 60L * 60 * 1000;

	private static final EventService service = new ThreadSafeEventService();

	private static Setup setup;
	private static boolean send = false;
	private static long lastClean = 0;

	/**
	 * send - publish() writes events for the other programs; receive - events written by any
	 * program are read and delivered to the listeners added here.
	 */
	public static synchronized void initBus( Setup setup, boolean send, boolean receive )
	{
		BillingEventBus.setup = setup;
		BillingEventBus.send = send;

		if( receive )
		{
			long period = setup.getInt( "eventbus.poll.period", 5 ) * 1000L;
			Thread thread = new Thread( new Receiver( period ), "BillingEventBus" );
			thread.setDaemon( true );
			thread.start();
		}

		log.info( "Billing event bus started: send=" + send + ", receive=" + receive );
	}

	public static void addBusEventListener( EventBusListener listener )
	{
		service.subscribeStrongly( TOPIC, listener );
	}

	public static void publish( BillingBusEvent event )
	{
		if( !send )
		{
			service.publish( TOPIC, Collections.singletonList( event ) );
			return;
		}

		Connection con = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream( bytes );
			out.writeObject( event );
			out.close();

			long now = System.currentTimeMillis();
			con = setup.getDBConnectionFromPool();

			PreparedStatement ps = con.prepareStatement( "INSERT INTO bus_event (dt, source, data) VALUES (?, ?, ?)" );
			ps.setTimestamp( 1, new Timestamp( now ) );
			ps.setString( 2, setup.get( "app.name", "" ) );
			ps.setBytes( 3, bytes.toByteArray() );
			ps.executeUpdate();
			ps.close();

			if( now - lastClean > CLEAN_PERIOD )
			{
				lastClean = now;
				ps = con.prepareStatement( "DELETE FROM bus_event WHERE dt<?" );
				ps.setTimestamp( 1, new Timestamp( now - KEEP_TIME ) );
				ps.executeUpdate();
				ps.close();
			}

			log.debug( "Published " + event );
		}
		catch( Exception e )
		{
			log.error( "Can't publish " + event + ": " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Reads the rows written after the start of this program.
	 */
	private static class Receiver
		implements Runnable
	{
		private final long period;
		private long lastId = -1;

		private Receiver( long period )
		{
			this.period = period;
		}

		@Override
		public void run()
		{
			while( true )
			{
				try
				{
					read();
				}
				catch( Exception e )
				{
					log.error( "Can't read bus events: " + e.getMessage(), e );
				}

				try
				{
					Thread.sleep( period );
				}
				catch( InterruptedException e )
				{
					return;
				}
			}
		}

		private void read()
			throws Exception
		{
			List<BillingBusEvent> events = new ArrayList<BillingBusEvent>();

			Connection con = setup.getDBConnectionFromPool();
			try
			{
				if( lastId < 0 )
				{
					PreparedStatement ps = con.prepareStatement( "SELECT MAX(id) FROM bus_event" );
					ResultSet rs = ps.executeQuery();
					lastId = rs.next() ? rs.getLong( 1 ) : 0;
					ps.close();
					return;
				}

				PreparedStatement ps = con.prepareStatement( "SELECT id, data FROM bus_event WHERE id>? ORDER BY id" );
				ps.setLong( 1, lastId );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					lastId = rs.getLong( 1 );
					try
					{
						ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( rs.getBytes( 2 ) ) );
						events.add( (BillingBusEvent)in.readObject() );
					}
					catch( Exception e )
					{
						log.error( "Can't read bus event id=" + lastId + ": " + e.getMessage() );
					}
				}
				ps.close();
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}

			if( events.size() > 0 )
			{
				log.debug( "Received " + events );
				service.publish( TOPIC, events );
			}
		}
	}
}
