package seltevo.billing.server.service.bean;

/**
 * A module instance (a row of table module); its id is the mid.
 */
public class BGModule
{
	private final int id;
	private final String title;
	private final String name;
	private final BGInstalledModule baseModule;

	public BGModule( int id, String title, String name, BGInstalledModule baseModule )
	{
		this.id = id;
		this.title = title;
		this.name = name;
		this.baseModule = baseModule;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Name of the installed module this instance is made of.
	 */
	public String getName()
	{
		return name;
	}

	public BGInstalledModule getBaseModule()
	{
		return baseModule;
	}
}
