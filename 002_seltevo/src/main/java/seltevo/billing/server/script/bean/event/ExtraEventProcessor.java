package seltevo.billing.server.script.bean.event;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Handling of events by the kernel, the modules and the plugins, plugged into EventProcessor by
 * the program that starts it.
 */
public interface ExtraEventProcessor
{
	/**
	 * Handles the event. mid names the receiver: null or "no" - all of them, "p&lt;uid&gt;" - one
	 * plugin, otherwise a module id. Returns false when a receiver failed.
	 */
	public boolean processEvent( DefaultServerSetup setup, Connection con, Event event, String mid );
}
