/*
 * Deletes one stored configuration of a module by its id, then reloads that module's configuration
 * and publishes a ConfigReloadEvent for it.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteModuleConfig
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int config_id = getIntParameter("config_id", -1);
		int mid = getIntParameter("mid", -1);
		// Both parameters are required: a missing one defaults to -1 and the action returns
		// without changing anything.
		if( mid < 0 || config_id < 0 )
			return;
		
		String query = "DELETE FROM module_config WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, config_id );
			ps.executeUpdate();
		}
		// The reload and the event come after the delete, so both see the configuration set
		// without the removed row.
		setup.reloadConfig(con, mid);
		BillingEventBus.publish(new ConfigReloadEvent(mid));
	}
}
