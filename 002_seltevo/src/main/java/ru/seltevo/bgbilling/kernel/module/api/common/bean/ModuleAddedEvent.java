package ru.seltevo.bgbilling.kernel.module.api.common.bean;

/**
 * A module instance was added; listeners reload what depends on the list of modules (e.g. the
 * permission catalogues).
 */
public class ModuleAddedEvent
{
	private final int moduleId;
	private final int userId;

	public ModuleAddedEvent( int moduleId, int userId )
	{
		this.moduleId = moduleId;
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getUserId()
	{
		return userId;
	}
}
