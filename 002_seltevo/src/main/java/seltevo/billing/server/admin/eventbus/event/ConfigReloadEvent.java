package seltevo.billing.server.admin.eventbus.event;

/**
 * The configuration of the module instance mid was changed.
 */
public class ConfigReloadEvent
	extends BillingBusEvent
{
	private static final long serialVersionUID = 1L;

	private final int moduleId;

	public ConfigReloadEvent( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	@Override
	public String toString()
	{
		return super.toString() + "[mid=" + moduleId + "]";
	}
}
