package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.service.bean.BGModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the modules that keep an error journal; each such module adds itself.
 */
public class GetErrorLogModulesEvent
{
	private final List<BGModule> modulesList = new ArrayList<BGModule>();

	public void addModule( BGModule module )
	{
		modulesList.add( module );
	}

	public List<BGModule> getModulesList()
	{
		return modulesList;
	}
}
