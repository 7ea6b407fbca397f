package ru.seltevo.bgbilling.kernel.event;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * What the listeners of one fired event share: the database connection of the code that fired it,
 * or, when it gave none, a pool connection taken on first use and returned after the listeners
 * ran.
 */
public class EventListenerContext
{
	private Connection connection;
	private final boolean ownConnection;

	EventListenerContext( Connection connection )
	{
		this.connection = connection;
		this.ownConnection = connection == null;
	}

	public Connection getConnection()
	{
		if( connection == null )
		{
			connection = Setup.getSetup().getDBConnectionFromPool();
		}
		return connection;
	}

	void close()
	{
		if( ownConnection && connection != null )
		{
			ServerUtils.closeConnection( connection );
			connection = null;
		}
	}
}
