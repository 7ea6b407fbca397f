package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Called once when the server has started its plugins, or when the plugin is switched on.
 */
public interface OnInitServer
{
	public void onInitServer( Setup setup );
}
