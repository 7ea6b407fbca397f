package seltevo.billing.server.script.bean.event;

import javax.servlet.http.HttpServletRequest;

/**
 * A client request is about to run an action (only for actions listed in the setting
 * action.event_&lt;module&gt;_&lt;action&gt;). A handler can read the request, set an error for
 * the client or stop the action.
 */
public class ActionBeforeEvent
	extends Event
{
	private final HttpServletRequest request;
	private final String module;
	private final String action;
	private boolean doAction = true;

	public ActionBeforeEvent( HttpServletRequest request, String module, String action, int cid, int userId )
	{
		super( 21, cid, userId );
		this.request = request;
		this.module = module;
		this.action = action;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public String getModule()
	{
		return module;
	}

	public String getAction()
	{
		return action;
	}

	public boolean isDoAction()
	{
		return doAction;
	}

	public void setDoAction( boolean doAction )
	{
		this.doAction = doAction;
	}
}
