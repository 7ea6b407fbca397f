package seltevo.billing.server.service.bean;

import seltevo.billing.server.ApplicationModule;

import ru.seltevo.common.Utils;

/**
 * An installed module (a row of installed_modules), the base of its module instances.
 */
public class BGInstalledModule
{
	private final String name;
	private final String title;
	private final String packageServer;
	private final String packageClient;

	private ApplicationModule moduleClass = null;

	public BGInstalledModule( String name, String title, String packageServer, String packageClient )
	{
		this.name = name;
		this.title = title;
		this.packageServer = packageServer;
		this.packageClient = packageClient;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPackageServer()
	{
		return packageServer;
	}

	public String getPackageClient()
	{
		return packageClient;
	}

	/**
	 * The module's class "<pack_server>.Module", made on first call and kept; null when it cannot
	 * be made.
	 */
	public synchronized ApplicationModule getModuleClass()
	{
		if( moduleClass == null && packageServer != null )
		{
			moduleClass = Utils.newInstance( packageServer + ".Module", ApplicationModule.class );
		}
		return moduleClass;
	}
}
