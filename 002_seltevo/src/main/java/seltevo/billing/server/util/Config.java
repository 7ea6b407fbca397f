package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Base of typed configs: a subclass reads the values it needs from the settings in its
 * constructor (int mid, ModuleSetup moduleSetup, Setup serverSetup). Setup.getConfig builds one
 * per module instance and class and keeps it until that module's config is reloaded.
 */
public abstract class Config
{
	/**
	 * mid is the module instance (0 the kernel), moduleSetup its settings, serverSetup the
	 * server's.
	 */
	protected Config( int mid, ModuleSetup moduleSetup, Setup serverSetup )
	{
	}
}
