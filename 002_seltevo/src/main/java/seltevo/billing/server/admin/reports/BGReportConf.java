package seltevo.billing.server.admin.reports;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.util.Config;

/**
 * Report settings: cache says whether compiled java report fillers are kept between runs
 * (reports.cache, as for the compiled report templates).
 */
public class BGReportConf
	extends Config
{
	public final boolean cache;

	protected BGReportConf(int mid, ModuleSetup moduleSetup, Setup serverSetup)
	{
		super(mid, moduleSetup, serverSetup);
		cache = !"0".equals(serverSetup.get("reports.cache", "1"));
	}
}
