package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Called when the client has connected to a server whose plugin set includes the plugin.
 */
public interface OnStart
{
	public void onStart();
}
