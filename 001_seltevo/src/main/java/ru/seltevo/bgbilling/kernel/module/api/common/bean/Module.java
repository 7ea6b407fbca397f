package ru.seltevo.bgbilling.kernel.module.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A module instance (row of module): id is the mid, name the installed module it is made of.
 */
public class Module
	extends IdTitle
{
	private String name;
	private InstalledModule installedModule;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * The installed module of the instance, null when it is not installed.
	 */
	public InstalledModule getInstalledModule()
	{
		return installedModule;
	}

	public void setInstalledModule( InstalledModule installedModule )
	{
		this.installedModule = installedModule;
	}
}
