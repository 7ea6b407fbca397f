package ru.seltevo.bgbilling.kernel.event.events;

/**
 * The configuration of a module instance was saved.
 */
public class ModuleConfigModifiedEvent
{
	private final int moduleId;
	private final int userId;

	public ModuleConfigModifiedEvent( int moduleId, int userId )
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
