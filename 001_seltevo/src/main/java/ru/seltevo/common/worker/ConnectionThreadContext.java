/*
 * Thread context that takes a database connection from the server setup's pool on init and closes
 * it on destroy, exposing it through ConnectionHolder. Without a setup getConnection stays null,
 * and it is also null before init.
 */
package ru.seltevo.common.worker;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.util.ConnectionHolder;

public class ConnectionThreadContext extends ThreadContext implements ConnectionHolder {

    private final DefaultServerSetup setup;
    private Connection con;

    public ConnectionThreadContext(DefaultServerSetup setup) {
	this.setup = setup;
    }

    @Override
    public Connection getConnection() {
	return con;
    }

    @Override
    public void init() {
	if (setup != null) {
	    con = setup.getDBConnectionFromPool();
	}
	super.init();
    }

    @Override
    public void destroy() {
	if (con != null) {
	    ServerUtils.closeConnection(new Connection[] { con });
	}
	super.destroy();
    }
}
