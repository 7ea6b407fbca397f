/*
 * Lists each installed base module of type "module" as a selectable item. When a positive id
 * matches a module instance, it also adds that instance's title and base name.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGInstalledModule;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetModuleInfo 
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		
		ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
		
		Element installed_modules = createElement(rootNode, "installed_modules");
		
		// Each item's id attribute holds the installed module's name, not a numeric key.
		for(BGInstalledModule installedModule : manager.getInstalledModules(new String[] {"module"}))
		{
			Element item = createElement(installed_modules, "item");
			item.setAttribute("id", installedModule.getName());
			item.setAttribute("title", installedModule.getTitle());
		}
		
		// A missing, non-positive or unknown id leaves out the module element rather than raising
		// an error.
		if(id > 0)
		{
			BGModule module = manager.getModule(id);
			if(module != null)
			{
				Element moduleElement = createElement(rootNode, "module");
				moduleElement.setAttribute("title", module.getTitle());
				moduleElement.setAttribute("base_name", module.getName());				
			}
		}
	}
}
