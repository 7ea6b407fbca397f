/*
 * Makes one stored configuration the active one for a module, then reloads that module's settings
 * and publishes a ConfigReloadEvent.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionSetModuleConfig extends ActionBase {
	@Override
	public void doAction() throws SQLException {
		String query;
		PreparedStatement ps;

		int config_id = getIntParameter("config_id", 0);
		int mid = getIntParameter("mid", -1);

		// config_id defaults to 0 and passes this check, but a missing mid (-1) skips the whole
		// action.
		if (config_id >= 0 && mid >= 0) {
			// Deactivation runs first; in the other order it would switch off the config just
			// activated whenever that config belongs to this mid.
			query = "UPDATE module_config SET active=0 WHERE active=1 and mid=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.executeUpdate();
			ps.close();

			query = "UPDATE module_config SET active=1 WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, config_id);
			ps.executeUpdate();
			ps.close();

			setup.reloadConfig(con, mid);
			BillingEventBus.publish(new ConfigReloadEvent(mid));
		}
	}
}
