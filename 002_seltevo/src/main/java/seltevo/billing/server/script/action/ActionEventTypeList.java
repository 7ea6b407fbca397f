/*
 * Lists event types for global scripts (type list 0) or otherwise type list 1, as items keyed
 * moduleID_eventID, with titles prefixed by the owning plugin or module name.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.EventType;
import seltevo.billing.server.script.bean.EventTypeManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;

/**
 * Получение списка типов событий.
 */
public class ActionEventTypeList
	extends ActionBase
{
	@Override
	public void doAction()
		throws
		SQLException,
		BGException
	{
		boolean globalScript = getBooleanParameter("globalScript", false);

		ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
		Element list = createElement(rootNode, "list");

		//Список типов событий
		for (EventType et : new EventTypeManager(con).getEventTypeList(globalScript ? 0 : 1))
		{
			String title = et.getTitle();
			String moduleID = et.getModuleID();
			// Module id "0" keeps the bare title; "p" plus a number is a plugin UID, anything else
			// a module id. moduleID "p5" with event 3 gives key p5_3 and the title "Плагин name =>
			// title", or the bare title if no plugin has UID 5.
			if (!moduleID.equals("0"))
			{
				if (moduleID.startsWith("p"))
				{
					int pluginUid = Utils.parseInt(moduleID.substring(1));
					BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID(pluginUid);
					if (plugin != null)
						title = "Плагин " + plugin.getName() + " => " + title;
				}
				else
				{
					// This BGModule is the service.bean class looked up by number, not the one in
					// the module package.
					BGModule module = msu.getModule(Utils.parseInt(moduleID));
					if (module != null)
						title = "Модуль " + module.getTitle() + " => " + title;
				}
			}
			addListItem(list, moduleID + "_" + et.getEventID(), title);
		}
	}
}
