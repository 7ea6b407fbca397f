package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Work to do when the process ends (System.exit or a signal): each OnShutdown added runs once,
 * in the order added, from a JVM shutdown hook.
 */
public class Shutdown
{
	private static final Logger log = Logger.getLogger( Shutdown.class );

	private static final List<OnShutdown> listeners = new ArrayList<OnShutdown>();

	private static boolean hookAdded = false;

	public interface OnShutdown
	{
		public void onShutdown();
	}

	public static void addOnShutdown( OnShutdown onShutdown )
	{
		synchronized( listeners )
		{
			if( !hookAdded )
			{
				Runtime.getRuntime().addShutdownHook( new Thread( Shutdown::runListeners, "Shutdown" ) );
				hookAdded = true;
			}
			listeners.add( onShutdown );
		}
	}

	private static void runListeners()
	{
		List<OnShutdown> list;
		synchronized( listeners )
		{
			list = new ArrayList<OnShutdown>( listeners );
		}
		for( OnShutdown onShutdown : list )
		{
			try
			{
				onShutdown.onShutdown();
			}
			catch( Exception e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
