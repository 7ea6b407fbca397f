package seltevo.billing.server.bean;

import java.io.Serializable;

/**
 * An item of the web cabinet menu: the action it calls in module (instance moduleId) and its
 * title. Menus are kept in the session.
 */
public class MenuItem
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String action;
	private String title;
	private String module;
	private int moduleId;

	public String getAction()
	{
		return action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule( String module )
	{
		this.module = module;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}
}
