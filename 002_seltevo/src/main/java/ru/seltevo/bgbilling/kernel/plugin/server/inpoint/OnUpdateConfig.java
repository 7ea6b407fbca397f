package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Called after the plugin's configuration (plugin_config) has been saved.
 */
public interface OnUpdateConfig
{
	public void onUpdateConfig( Setup setup );
}
