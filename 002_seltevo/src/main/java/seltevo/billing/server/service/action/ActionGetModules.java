/*
 * Builds a table of the module instances from getModules(null). Each row holds the id, title, base
 * module title, name, and the base module's client and server packages in columns f0 to f5.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetModules
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
		
		for(BGModule bgModule : manager.getModules(null))
		{
			Element row = createElement(data,"row");
			row.setAttribute("f0", String.valueOf(bgModule.getId()));
			row.setAttribute("f1", bgModule.getTitle());
			// getBaseModule is used without a null check, so every listed module is expected to
			// have a base module.
			row.setAttribute("f2", bgModule.getBaseModule().getTitle());
			row.setAttribute("f3", bgModule.getName());
			row.setAttribute("f4", bgModule.getBaseModule().getPackageClient());
			row.setAttribute("f5", bgModule.getBaseModule().getPackageServer());
		}
	}
}
