package ru.seltevo.bgbilling.kernel.plugin.server;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;

/**
 * A plugin on the server: its installed_modules row (id = plugin UID, pack_server) and the
 * module.xml of that package.
 */
public class BGPluginServer
	extends BGPluginBase
{
	private final int pluginUID;
	private final String packServer;

	public BGPluginServer( int pluginUID, String packServer )
	{
		this.pluginUID = pluginUID;
		this.packServer = packServer;
	}

	/**
	 * Id of the plugin's installed_modules row.
	 */
	public int getPluginUID()
	{
		return pluginUID;
	}

	/**
	 * The plugin's server package, where its Action classes and module.xml are.
	 */
	public String getPackServer()
	{
		return packServer;
	}
}
