package seltevo.billing.server.script.bean.event;

import org.w3c.dom.Element;

/**
 * An action of a client request has run; a handler may read or add to the answer under the root
 * node.
 */
public class ActionAfterEvent
	extends Event
{
	private final String module;
	private final String action;
	private Element rootNode;

	public ActionAfterEvent( String module, String action, int cid, int userId )
	{
		super( 22, cid, userId );
		this.module = module;
		this.action = action;
	}

	public String getModule()
	{
		return module;
	}

	public String getAction()
	{
		return action;
	}

	public Element getRootNode()
	{
		return rootNode;
	}

	public void setRootNode( Element rootNode )
	{
		this.rootNode = rootNode;
	}
}
