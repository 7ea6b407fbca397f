/*
 * Synchronises resource usage for one module. It looks up the module by mid, creates the
 * module-specific ResourceManager by its name, and calls syncResourceUse.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ResourceManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionSynchronizeResources extends ActionBase
{		
	@Override
	public void doAction() throws SQLException, BGException
	{
		// No sign check is made on mid. A value that matches no module yields null and is rejected
		// on the next line.
		BGModule module = new ModuleAndServiceManager(con).getModule(mid);
 		
		if(module == null)
			throw new BGIllegalArgumentException();
				 
		// The manager implementation is chosen from the module name, so which sync logic runs
		// depends on the module.
		ResourceManager resourceManager = ResourceManager.newResourceManager(module.getName(), con, mid); 
		resourceManager.syncResourceUse();
	}
}
