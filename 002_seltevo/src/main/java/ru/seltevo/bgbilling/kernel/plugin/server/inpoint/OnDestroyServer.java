package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * Called when the server stops, or when the plugin is switched off.
 */
public interface OnDestroyServer
{
	public void onDestroyServer();
}
