package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;
import org.bushe.swing.event.EventTopicSubscriber;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Listener of the billing bus in a program that receives it (see BillingEventBus). It reloads the
 * configuration of a module instance changed elsewhere and drops the script functions kept in
 * memory when they were changed elsewhere; programs extend it for their own events.
 */
public class EventBusListener
	implements EventTopicSubscriber<List<BillingBusEvent>>
{
	private static final Logger log = Logger.getLogger( EventBusListener.class );

	@Override
	public void onEvent( String topic, List<BillingBusEvent> eventList )
	{
		eventOccured( eventList );
	}

	public void eventOccured( List<BillingBusEvent> eventList )
	{
		for( BillingBusEvent event : eventList )
		{
			log.debug( "Bus event: " + event );

			if( event instanceof ConfigReloadEvent )
			{
				reloadConfig( ((ConfigReloadEvent)event).getModuleId() );
			}
			else if( event instanceof ScriptFlushEvent )
			{
				ScriptMachineManager.getManager().flushCache();
			}
		}
	}

	private void reloadConfig( int mid )
	{
		Setup setup = Setup.getSetup();
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			setup.reloadConfig( con, mid );
		}
		catch( Exception e )
		{
			log.error( "Can't reload config of module " + mid + ": " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
