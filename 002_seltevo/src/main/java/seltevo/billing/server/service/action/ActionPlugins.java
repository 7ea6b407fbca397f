/*
 * Lists the plugins held by the server plugin manager, with one plugin element for each and its
 * id, numeric UID and name as the title. Elements follow the iteration order of the manager's
 * plugin map, and the map keys themselves are not written.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;

public class ActionPlugins
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element plugins = createElement(rootNode, "plugins");
		
		for(Map.Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager_2().getPluginsMap().entrySet())
		{
			BGPluginServer plugin = entry.getValue();
			Element pluginEl = createElement(plugins, "plugin");
			pluginEl.setAttribute("id", plugin.getId());
			// The numeric UID is turned into a string for the attribute with String.valueOf.
			pluginEl.setAttribute("uid", String.valueOf(plugin.getPluginUID()));
			pluginEl.setAttribute("title", plugin.getName());
		}
	}
}
