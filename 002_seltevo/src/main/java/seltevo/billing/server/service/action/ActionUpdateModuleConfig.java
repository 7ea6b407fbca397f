/*
 * Saves a module configuration: a config_id of 0 or below inserts a new config, and a positive one
 * updates that config. Either way the action echoes a config element with title, user, time and
 * id, reloads the module's settings and publishes two events. Requests lacking mid, title or
 * config do nothing.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionUpdateModuleConfig extends ActionBase {
	@Override
	public void doAction() throws SQLException {
		String query;
		PreparedStatement ps;

		int config_id = getIntParameter("config_id", 0);
		int mid = getIntParameter("mid", -1);

		String title = getParameter("title");
		String config = getParameter("config");

		if (mid >= 0 && title != null && config != null) {
			Element configElement = createElement(rootNode, "config");

			configElement.setAttribute("title", title);
			configElement.setAttribute("user", this.userName);
			Date now = new Date();
			// dt in the reply comes from the server clock at this point, while the stored dt comes
			// from the database's now().
			Timestamp ts = new Timestamp(now.getTime());
			configElement.setAttribute("dt", formatFullDate(ts));

			if (config_id <= 0) {
				// New configs are stored with active=0, so saving one here does not switch the
				// module to it.
				query = "INSERT INTO module_config (id, mid, dt, title, uid, config, active) VALUES ( null, ?, now(), ?, ?, ?,0 )";
				ps = con.prepareStatement(query);
				ps.setInt(1, mid);
				ps.setString(2, title);
				ps.setInt(3, this.userID);
				ps.setString(4, config);
				ps.executeUpdate();
				ps.close();
				configElement.setAttribute("id", String.valueOf(ServerUtils.lastInsertId(con)));
			} else {
				query = "UPDATE module_config  SET dt=now(), title=?, uid=?, config=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setString(1, title);
				ps.setInt(2, this.userID);
				ps.setString(3, config);
				ps.setInt(4, config_id);
				ps.executeUpdate();
				ps.close();
				configElement.setAttribute("id", String.valueOf(config_id));
			}

			setup.reloadConfig(con, mid);
			BillingEventBus.publish(new ConfigReloadEvent(mid));

			// A failure to publish ModuleConfigModifiedEvent is only logged, so the saved config
			// and the earlier reload stand.
			try {
				EventProcessor.getInstance().publish(new ModuleConfigModifiedEvent(mid, userID));
			} catch (BGException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
