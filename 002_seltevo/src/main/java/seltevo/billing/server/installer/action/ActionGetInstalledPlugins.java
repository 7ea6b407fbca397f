/*
 * Lists the plugins held by the server plugin manager as plugin elements under a plugin_list node,
 * writing only each plugin's id.
 */
package seltevo.billing.server.installer.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;

public class ActionGetInstalledPlugins extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element pluginList = createElement( rootNode, "plugin_list" );

        // Element order follows the values of the manager's plugin map, and an empty map leaves
        // plugin_list with no children.
        for( BGPluginBase plugin : BGPluginManagerServer.getManager_2().getPluginsMap().values() )
        {
            Element pluginEl = createElement( pluginList, "plugin" );
            pluginEl.setAttribute( "id", plugin.getId() );
        }
    }
}
