package ru.seltevo.bgbilling.kernel.module.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A service of a module instance (row of service); used is its isusing flag.
 */
public class Service
	extends IdTitle
{
	private int moduleId;
	private boolean used;

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public boolean isUsed()
	{
		return used;
	}

	public void setUsed( boolean used )
	{
		this.used = used;
	}
}
