package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Called when the client closes, or after OnStop when the plugin is switched off.
 */
public interface OnDestroyClient
{
	public void onDestroyClient();
}
