package ru.seltevo.bgbilling.kernel.module.api.common.bean;

/**
 * An installed (base) module: a row of installed_modules. Two beans with the same name are the
 * same module.
 */
public class InstalledModule
{
	private String name;
	private String title;

	public InstalledModule()
	{
	}

	public InstalledModule( String name, String title )
	{
		this.name = name;
		this.title = title;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof InstalledModule && name != null && name.equals( ((InstalledModule)obj).name );
	}

	@Override
	public int hashCode()
	{
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
