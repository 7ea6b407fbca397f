package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * One extension element of a plugin descriptor, with the plugin that declares it.
 */
public class BGPlugInElement
{
	private final BGPluginBase plugin;
	private final Element element;

	public BGPlugInElement( BGPluginBase plugin, Element element )
	{
		this.plugin = plugin;
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	public BGPluginBase getPlugin()
	{
		return plugin;
	}
}
