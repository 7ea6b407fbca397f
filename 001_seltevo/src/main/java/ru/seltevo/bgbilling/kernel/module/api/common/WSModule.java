package ru.seltevo.bgbilling.kernel.module.api.common;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.module.api.common.bean.InstalledModule;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Module;

/**
 * Web service of the module instances (endpoint "Module").
 */
@WebService
public interface WSModule
{
	/**
	 * Module instances with their installed modules, by id.
	 */
	List<Module> moduleList()
		throws BGException;

	/**
	 * Installed modules of type "module" an instance can be made of.
	 */
	List<InstalledModule> installedModuleList()
		throws BGException;

	/**
	 * Makes an instance of the installed module name with the title.
	 * @return the new instance's id (mid)
	 */
	int moduleAdd( String name, String title )
		throws BGException;

	/**
	 * Renames the instance module.getId() to module.getTitle().
	 */
	void moduleUpdate( Module module )
		throws BGException;

	/**
	 * Deletes the instance; refused while it has services or contracts.
	 */
	void moduleDelete( int id )
		throws BGException;
}
