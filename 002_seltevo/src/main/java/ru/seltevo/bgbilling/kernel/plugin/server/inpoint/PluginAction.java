package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Handles the contract events the server processes (see ServerEventProcessor).
 */
public interface PluginAction
{
	public void pluginAction( Connection con, Event event, Setup setup )
		throws SQLException, BGException;
}
