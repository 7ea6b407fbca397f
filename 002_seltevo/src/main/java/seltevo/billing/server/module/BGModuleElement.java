/*
 * Holds one extension element from a module.xml together with the module it came from;
 * BGModule.setDocument creates one for each extension node and fills both fields.
 */
package seltevo.billing.server.module;

import org.w3c.dom.Element;

/**
 * Описатель дочернего элемента.
 */

public class BGModuleElement
{
	private BGModule module = null;
	private Element element = null;

	public BGModule getModule()
	{
		return module;
	}
	public void setModule(BGModule module)
	{
		this.module = module;
	}
	public Element getElement()
	{
		return element;
	}
	public void setElement(Element element)
	{
		this.element = element;
	}
}
