package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Called before the client leaves the server, or when the plugin is switched off.
 */
public interface OnStop
{
	public void onStop();
}
