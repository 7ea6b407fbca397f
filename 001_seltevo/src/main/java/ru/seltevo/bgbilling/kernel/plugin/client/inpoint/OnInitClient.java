package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Called once when the client has built its window, or when the plugin is switched on.
 */
public interface OnInitClient
{
	public void onInitClient();
}
