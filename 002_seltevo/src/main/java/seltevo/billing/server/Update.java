package seltevo.billing.server;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Update step run by Server before anything else starts. Modules and plugins are updated by the
 * installer (ModuleInstaller, with the "restart required" ticket removed by BGModuleManager at
 * start), and the kernel keeps no pending updates of its own, so there is nothing to apply here.
 */
public class Update
{
	public Update( Setup setup )
	{
	}
}
